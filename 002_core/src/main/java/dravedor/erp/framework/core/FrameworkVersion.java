/*
 * An eagerly created singleton whose getVersion always returns the fixed string "1.0.0".
 */
package dravedor.erp.framework.core;

/**
 * 框架版本
 */
public final class FrameworkVersion {

	private static final FrameworkVersion instance = new FrameworkVersion();

	private FrameworkVersion() {
	}

	public static FrameworkVersion getInstance() {
		return instance;
	}

	public String getVersion() {
		return "1.0.0";
	}
}
