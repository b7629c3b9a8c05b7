package dravedor.erp.framework.core.plugin;

/**
 * Solution plugin deployment: a source directory or a package.
 */
public enum SolutionPluginDeploymentMode {
	Source, Package
}
