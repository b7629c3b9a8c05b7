/*
 * The callback that ApplicationEventManager.publishApplicationEvent calls for each event.
 */
package dravedor.erp.framework.event;

import java.util.EventListener;
import java.util.EventObject;

/**
 * 应用事件监听器
 */
public interface ApplicationListener extends EventListener {

	void onApplicationEvent(EventObject event);
}
