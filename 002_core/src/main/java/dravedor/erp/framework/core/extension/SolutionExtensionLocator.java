package dravedor.erp.framework.core.extension;

import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;

import java.io.File;

/**
 * Finds a solution's extension in layers/ext: a source directory <solution> or a package
 * <solution>.ext.
 */
public class SolutionExtensionLocator {

	public File getSolutionExtensionFile(String solutionName) {
		return ObjectContainer.getInstance(DravedorEnvironment.class).getLayerComponentFile("ext/" + solutionName, ".ext");
	}
}
