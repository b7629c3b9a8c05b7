/*
 * DravedorContextListener calls loadSolution for each solution at start and unloadSolution in
 * reverse order at shutdown.
 */
package dravedor.erp.framework.core;

/**
 * 方案加载器：加载、卸载方案及其插件与扩展
 */
public interface SolutionLoader {

	void loadSolution(String solutionName);

	void unloadSolution(String solutionName);
}
