/*
 * Resolves an extension directory or package through the base class and keeps only the solution
 * attribute of extension.xml. SolutionExtensionDefinitionManager uses that attribute as its key.
 */
package dravedor.erp.framework.core.extension;

import dravedor.erp.framework.core.LayerComponentDefinition;

import java.io.File;

/**
 * 方案扩展定义：model/extension.xml
 */
public class SolutionExtensionDefinition extends LayerComponentDefinition {

	private final String solutionName;

	public SolutionExtensionDefinition(File solutionExtensionFile) {
		solutionName = resolve(solutionExtensionFile, "extension.xml").attributeValue("solution");
	}

	public SolutionExtensionDeploymentMode getDeploymentMode() {
		// Package when resolve was given a file, Source when it was given a directory.
		return isPackage() ? SolutionExtensionDeploymentMode.Package : SolutionExtensionDeploymentMode.Source;
	}

	public String getSolutionName() {
		return solutionName;
	}
}
