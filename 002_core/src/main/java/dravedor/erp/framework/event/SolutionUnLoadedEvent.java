/*
 * An event whose source is the unloaded solution's name, so getSource() returns that String.
 */
package dravedor.erp.framework.event;

import java.util.EventObject;

/**
 * 方案已卸载事件，事件源为方案名称
 */
public class SolutionUnLoadedEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	public SolutionUnLoadedEvent(String solutionName) {
		super(solutionName);
	}
}
