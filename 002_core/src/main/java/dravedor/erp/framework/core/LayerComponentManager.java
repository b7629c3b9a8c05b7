/*
 * For one named layer, keeps the Lifecycle providers found through each component's app class
 * loader, keyed by component name. registerObjects needs that app class loader already added to
 * the layer under the same name. It must run before initialize, and destroy comes last.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.event.ApplicationEventManager;
import dravedor.erp.framework.event.ApplicationListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registers, initializes and destroys the Lifecycle objects of the solutions, plugins or
 * extensions of one layer, found with ServiceLoader in each one's class loader.
 */
public abstract class LayerComponentManager {

	private final String layerName;
	private final Map<String, List<Lifecycle>> lifecycles = new ConcurrentHashMap<String, List<Lifecycle>>();

	protected LayerComponentManager(String layerName) {
		this.layerName = layerName;
	}

	@SuppressWarnings("unchecked")
	public void registerObjects(String name) {
		LayerAppClassLoader appClassLoader = ObjectContainer.getInstance(ClassLoaderManager.class)
				.getLayerClassLoader(layerName).getAppClassLoader(name);
		List<Lifecycle> objects = new ArrayList<Lifecycle>();
		for (Lifecycle lifecycle : ServiceLoader.load(Lifecycle.class, appClassLoader)) {
			// Providers seen through the parent loaders belong to others.
			if (lifecycle.getClass().getClassLoader() != appClassLoader) {
				continue;
			}
			// Registering under the concrete class lets other code fetch this very instance
			// through getInstance, and lets ObjectContainer.clear drop it by its class loader.
			ObjectContainer.register((Class<Lifecycle>) lifecycle.getClass(), lifecycle);
			if (lifecycle instanceof ApplicationListener) {
				ObjectContainer.getInstance(ApplicationEventManager.class)
						.addApplicationListener((ApplicationListener) lifecycle);
			}
			objects.add(lifecycle);
		}
		lifecycles.put(name, objects);
	}

	public void initialize(String name) {
		// An unknown or already destroyed name initializes nothing.
		lifecycles.getOrDefault(name, Collections.emptyList()).forEach(Lifecycle::initialize);
	}

	public void destroy(String name) {
		// Removing before destroying makes a second destroy for the same name a no-op.
		List<Lifecycle> objects = lifecycles.remove(name);
		if (objects != null) {
			objects.forEach(Lifecycle::destroy);
		}
	}
}
