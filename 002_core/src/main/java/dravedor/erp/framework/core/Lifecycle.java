package dravedor.erp.framework.core;

/**
 * An object of a solution, plugin or extension, listed in the binary's
 * META-INF/services/dravedor.erp.framework.core.Lifecycle; it is initialized when its solution is
 * loaded and destroyed when it is unloaded.
 */
public interface Lifecycle {

	void initialize();

	void destroy();
}
