package dravedor.erp.framework.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The class loader of one layer. It finds classes in the app class loaders kept in it, asking each
 * for its own classes only.
 */
public class LayerClassLoader extends ClassLoader {

	private final Map<String, LayerAppClassLoader> appClassLoaders = new ConcurrentHashMap<String, LayerAppClassLoader>();

	public LayerClassLoader(ClassLoader parent) {
		super(parent);
	}

	public void addAppClassLoader(String name, LayerAppClassLoader appClassLoader) {
		appClassLoaders.put(name, appClassLoader);
	}

	public LayerAppClassLoader getAppClassLoader(String name) {
		return appClassLoaders.get(name);
	}

	public LayerAppClassLoader removeAppClassLoader(String name) {
		return appClassLoaders.remove(name);
	}

	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		for (LayerAppClassLoader appClassLoader : appClassLoaders.values()) {
			Class<?> clazz = appClassLoader.findOwnClass(name);
			if (clazz != null) {
				return clazz;
			}
		}
		throw new ClassNotFoundException(name);
	}
}
