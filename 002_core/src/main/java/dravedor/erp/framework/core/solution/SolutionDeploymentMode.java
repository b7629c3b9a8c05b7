package dravedor.erp.framework.core.solution;

/**
 * Solution deployment: a source directory or a package.
 */
public enum SolutionDeploymentMode {
	Source, Package
}
