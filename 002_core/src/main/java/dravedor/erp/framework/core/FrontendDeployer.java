/*
 * Copies the frontend directory of a resolved solution, plugin or extension into the client tree
 * under the dravedor directory. The target path depends on the kind of component: app/<solution>,
 * plg/<solution>/<plugin> or ext/<solution>. Each public method looks up its definition by name in
 * the matching definition manager and passes it to deploy.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * Copies a package's frontend/ to Project/Client/DravedorERP/layers/...
 */
public class FrontendDeployer {

	public void deployerSolution(String solutionName) {
		deploy(ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName),
				"app/" + solutionName);
	}

	public void deployerSolutionPlugin(String solutionName, String solutionPluginName) {
		deploy(ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(solutionPluginName),
				"plg/" + solutionName + "/" + solutionPluginName);
	}

	public void deployerSolutionExtension(String solutionName) {
		deploy(ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtension(solutionName),
				"ext/" + solutionName);
	}

	private void deploy(LayerComponentDefinition definition, String layerPath) {
		File frontendDir = new File(definition.getDir(), "frontend");
		File targetDir = new File(ObjectContainer.getInstance(DravedorEnvironment.class).getDravedorDir(),
				"Project/Client/DravedorERP/layers/" + layerPath);
		try {
			// A component with no frontend directory is skipped quietly, and no target directory
			// is created for it.
			if (frontendDir.isDirectory()) {
				FileUtils.copyDirectory(frontendDir, targetDir);
			}
		} catch (IOException e) {
			// A copy failure is rethrown unchecked, naming the target directory.
			throw new ERPException(ERPExceptionType.ERROR, String.format("部署前端资源错误：%s", targetDir), e);
		}
	}
}
