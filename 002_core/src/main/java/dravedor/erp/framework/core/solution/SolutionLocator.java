/*
 * Resolves where solutions live in the app layer, using the DravedorEnvironment that
 * ObjectContainer gives. It finds a solution's component file by name, its model folder inside
 * that file, and the sorted names of all solutions.
 */
package dravedor.erp.framework.core.solution;

import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Finds solutions in layers/app: a source directory <name> or a package <name>.app.
 */
public class SolutionLocator {

	public File getSolutionFile(String solutionName) {
		return ObjectContainer.getInstance(DravedorEnvironment.class).getLayerComponentFile("app/" + solutionName, ".app");
	}

	public File getSolutionModelDir(String solutionName) {
		return new File(getSolutionFile(solutionName), "model");
	}

	public List<String> getSolutionNames() {
		// Only a trailing .app is removed, so Sales.app gives Sales and a folder Sales stays
		// Sales; the names are then sorted in String order.
		return ObjectContainer.getInstance(DravedorEnvironment.class).listLayerComponentFiles("app", ".app").stream()
				.map(file -> file.getName().replaceFirst("\\.app$", "")).sorted().collect(Collectors.toList());
	}
}
