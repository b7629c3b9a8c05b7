/*
 * A LayerComponentManager fixed to the layer name app.
 */
package dravedor.erp.framework.core.solution;

import dravedor.erp.framework.core.LayerComponentManager;

/**
 * 方案对象管理：app层，按方案名称
 */
public class SolutionManager extends LayerComponentManager {

	public SolutionManager() {
		super("app");
	}
}
