/*
 * Keeps listeners in a copy-on-write list and calls each one, in the order they were added, for
 * every published event; listeners can be removed by the loader that defined their class.
 */
package dravedor.erp.framework.event;

import java.util.EventObject;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the application listeners and hands each published event to all of them.
 */
public class ApplicationEventManager {

	/**
	 * Publishing walks a snapshot, so listeners added or removed during delivery do not disturb
	 * the current event.
	 */
	private final List<ApplicationListener> applicationListeners = new CopyOnWriteArrayList<ApplicationListener>();

	public void addApplicationListener(ApplicationListener applicationListener) {
		applicationListeners.add(applicationListener);
	}

	/**
	 * 移除指定类加载器定义的监听器
	 */
	public void removeApplicationListeners(ClassLoader classLoader) {
		// Loaders are compared by identity, so a listener from a parent or child loader stays.
		applicationListeners.removeIf(listener -> listener.getClass().getClassLoader() == classLoader);
	}

	public void publishApplicationEvent(EventObject event) {
		// If a listener throws, the listeners after it are not called and the exception reaches
		// the publisher.
		applicationListeners.forEach(listener -> listener.onApplicationEvent(event));
	}
}
