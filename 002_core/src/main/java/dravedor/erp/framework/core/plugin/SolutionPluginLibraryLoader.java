/*
 * Creates a plugin's app class loader in the plg layer under the plugin name, not the solution
 * name. The plugin must be resolved first.
 */
package dravedor.erp.framework.core.plugin;

import dravedor.erp.framework.core.ClassLoaderManager;
import dravedor.erp.framework.core.ObjectContainer;

/**
 * 加载方案插件binary目录
 */
public class SolutionPluginLibraryLoader {

	public void loadSolutionPluginJARs(String solutionPluginName) {
		ObjectContainer.getInstance(ClassLoaderManager.class).loadAppClassLoader("plg", solutionPluginName,
				ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(solutionPluginName));
	}
}
