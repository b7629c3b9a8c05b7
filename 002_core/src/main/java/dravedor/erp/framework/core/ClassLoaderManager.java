package dravedor.erp.framework.core;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One LayerClassLoader per layer, each the parent of the one above it; the lowest layer's parent is
 * the web application's class loader.
 */
public class ClassLoaderManager {

	private final Map<String, LayerClassLoader> layerClassLoaders = new HashMap<String, LayerClassLoader>();
	private LayerClassLoader currentLayerClassLoader;

	public ClassLoaderManager() {
		List<LayerDefination> layers = ObjectContainer.getInstance(LayerDefinationManager.class).getLayers();
		ClassLoader parent = ClassLoaderManager.class.getClassLoader();
		for (int i = layers.size() - 1; i >= 0; i--) {
			currentLayerClassLoader = new LayerClassLoader(parent);
			layerClassLoaders.put(layers.get(i).getLayerName(), currentLayerClassLoader);
			parent = currentLayerClassLoader;
		}
	}

	public LayerClassLoader getLayerClassLoader(String layerName) {
		return layerClassLoaders.get(layerName);
	}

	public LayerClassLoader getCurrentLayerClassLoader() {
		return currentLayerClassLoader;
	}

	/**
	 * Makes the class loader of a definition's binary directory and keeps it in its layer under
	 * the given name.
	 */
	public void loadAppClassLoader(String layerName, String name, LayerComponentDefinition definition) {
		LayerClassLoader layerClassLoader = getLayerClassLoader(layerName);
		layerClassLoader.addAppClassLoader(name,
				new LayerAppClassLoader(new File(definition.getDir(), "binary"), layerClassLoader.getParent()));
	}
}
