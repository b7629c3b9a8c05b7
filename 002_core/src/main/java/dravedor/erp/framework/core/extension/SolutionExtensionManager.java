/*
 * Holds Lifecycle objects of extensions in the ext layer, keyed by solution name.
 */
package dravedor.erp.framework.core.extension;

import dravedor.erp.framework.core.LayerComponentManager;

/**
 * 方案扩展对象管理：ext层，按方案名称
 */
public class SolutionExtensionManager extends LayerComponentManager {

	public SolutionExtensionManager() {
		super("ext");
	}
}
