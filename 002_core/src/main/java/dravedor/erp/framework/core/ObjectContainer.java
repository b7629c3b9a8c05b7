package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds one object per type. An object not registered is made once with the no-argument
 * constructor: for an interface X the class XImpl beside it, for a class the class itself.
 */
public final class ObjectContainer {

	private static final Map<Class<?>, Object> objects = new ConcurrentHashMap<Class<?>, Object>();

	private ObjectContainer() {
	}

	@SuppressWarnings("unchecked")
	public static <T> T getInstance(Class<T> clazz) {
		Object object = objects.get(clazz);
		if (object == null) {
			// A reentrant lock rather than computeIfAbsent, because a constructor may itself call
			// getInstance.
			synchronized (objects) {
				object = objects.get(clazz);
				if (object == null) {
					object = newInstance(clazz);
					objects.put(clazz, object);
				}
			}
		}
		return (T) object;
	}

	public static <T> void register(Class<T> clazz, T object) {
		objects.put(clazz, object);
	}

	/**
	 * 清除指定类加载器定义的对象
	 */
	public static void clear(ClassLoader classLoader) {
		objects.entrySet().removeIf(entry -> entry.getKey().getClassLoader() == classLoader
				|| entry.getValue().getClass().getClassLoader() == classLoader);
	}

	private static Object newInstance(Class<?> clazz) {
		try {
			Class<?> implClass = clazz.isInterface()
					? Class.forName(clazz.getName() + "Impl", true, clazz.getClassLoader())
					: clazz;
			Constructor<?> constructor = implClass.getDeclaredConstructor();
			constructor.setAccessible(true);
			return constructor.newInstance();
		} catch (ReflectiveOperationException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("创建对象失败：%s", clazz.getName()), e);
		}
	}
}
