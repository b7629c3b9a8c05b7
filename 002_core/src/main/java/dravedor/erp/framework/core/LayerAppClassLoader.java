/*
 * A URLClassLoader over one component's binary directory plus the jar files directly inside it.
 * findOwnClass lets a layer class loader query it without delegating to the parent.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads the classes of one solution, plugin or extension from its binary directory: the directory
 * itself and each jar in it.
 */
public class LayerAppClassLoader extends URLClassLoader {

	public LayerAppClassLoader(File binaryDir, ClassLoader parent) {
		super(toURLs(binaryDir), parent);
	}

	/**
	 * 仅查找本加载器定义的类，不委托上级
	 */
	Class<?> findOwnClass(String name) {
		// Taking the same per-name lock that loadClass uses keeps a concurrent load from defining
		// the same class twice.
		synchronized (getClassLoadingLock(name)) {
			Class<?> clazz = findLoadedClass(name);
			if (clazz == null) {
				try {
					clazz = findClass(name);
				} catch (ClassNotFoundException e) {
					// Returning null rather than throwing lets LayerClassLoader move on to its
					// next app class loader.
					return null;
				}
			}
			return clazz;
		}
	}

	private static URL[] toURLs(File binaryDir) {
		List<URL> urls = new ArrayList<URL>();
		try {
			urls.add(binaryDir.toURI().toURL());
			// Only jars directly in the directory are added, not those in subdirectories.
			// listFiles returns null when the directory is missing.
			File[] jars = binaryDir.listFiles((dir, name) -> name.endsWith(".jar"));
			if (jars != null) {
				for (File jar : jars) {
					urls.add(jar.toURI().toURL());
				}
			}
		} catch (MalformedURLException e) {
			throw new ERPException(String.format("方案类路径错误：%s", binaryDir), e);
		}
		return urls.toArray(new URL[urls.size()]);
	}
}
