/*
 * A static shortcut that hands an event to the ApplicationEventManager from ObjectContainer, so
 * callers need no manager reference.
 */
package dravedor.erp.framework.event;

import dravedor.erp.framework.core.ObjectContainer;

import java.util.EventObject;

/**
 * 发布应用事件
 */
public final class ApplicationEventHelper {

	private ApplicationEventHelper() {
	}

	public static void publishApplicationEvent(EventObject event) {
		ObjectContainer.getInstance(ApplicationEventManager.class).publishApplicationEvent(event);
	}
}
