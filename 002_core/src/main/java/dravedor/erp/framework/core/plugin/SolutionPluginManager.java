/*
 * Holds Lifecycle objects of plugins in the plg layer, keyed by plugin name.
 */
package dravedor.erp.framework.core.plugin;

import dravedor.erp.framework.core.LayerComponentManager;

/**
 * 方案插件对象管理：plg层，按插件名称
 */
public class SolutionPluginManager extends LayerComponentManager {

	public SolutionPluginManager() {
		super("plg");
	}
}
