/*
 * Creates the app class loader for a solution's extension in the ext layer under the solution
 * name. resolveSolutionExtension must have run for that name first.
 */
package dravedor.erp.framework.core.extension;

import dravedor.erp.framework.core.ClassLoaderManager;
import dravedor.erp.framework.core.ObjectContainer;

/**
 * 加载方案扩展binary目录
 */
public class SolutionExtensionLibraryLoader {

	public void loadSolutionExtensionJARs(String solutionName) {
		ObjectContainer.getInstance(ClassLoaderManager.class).loadAppClassLoader("ext", solutionName,
				ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtension(solutionName));
	}
}
