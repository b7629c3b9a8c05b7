/*
 * Creates a solution's app class loader in the app layer under the solution name. resolveSolution
 * must have run for that name first.
 */
package dravedor.erp.framework.core.solution;

import dravedor.erp.framework.core.ClassLoaderManager;
import dravedor.erp.framework.core.ObjectContainer;

/**
 * 加载方案binary目录
 */
public class SolutionLibraryLoader {

	public void loadSolutionJARs(String solutionName) {
		ObjectContainer.getInstance(ClassLoaderManager.class).loadAppClassLoader("app", solutionName,
				ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName));
	}
}
