package dravedor.erp.framework.core.plugin;

import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;

import java.io.File;
import java.util.Collection;

/**
 * Finds a solution's plugins in layers/plg/<solution>: source directories and .plg packages.
 */
public class SolutionPluginLocator {

	public Collection<File> getSolutionPluginFiles(String solutionName) {
		return ObjectContainer.getInstance(DravedorEnvironment.class).listLayerComponentFiles("plg/" + solutionName, ".plg");
	}
}
