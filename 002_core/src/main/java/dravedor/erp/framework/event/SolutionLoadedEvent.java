/*
 * An event whose source is the loaded solution's name, so getSource() returns that String.
 */
package dravedor.erp.framework.event;

import java.util.EventObject;

/**
 * 方案已加载事件，事件源为方案名称
 */
public class SolutionLoadedEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	public SolutionLoadedEvent(String solutionName) {
		super(solutionName);
	}
}
