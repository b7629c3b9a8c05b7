package dravedor.erp.framework.core.extension;

/**
 * Solution extension deployment: a source directory or a package.
 */
public enum SolutionExtensionDeploymentMode {
	Source, Package
}
