/*
 * Keeps at most one extension definition for each solution name.
 */
package dravedor.erp.framework.core.extension;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 已解析的方案扩展定义，按方案名称
 */
public class SolutionExtensionDefinitionManager {

	private final Map<String, SolutionExtensionDefinition> solutionExtensions = new ConcurrentHashMap<String, SolutionExtensionDefinition>();

	/**
	 * The definition is parsed, and a package extracted, before the put. A second extension naming
	 * the same solution replaces the first one in the map.
	 */
	public void resolveSolutionExtension(File solutionExtensionFile) {
		SolutionExtensionDefinition solutionExtensionDefinition = new SolutionExtensionDefinition(solutionExtensionFile);
		solutionExtensions.put(solutionExtensionDefinition.getSolutionName(), solutionExtensionDefinition);
	}

	public SolutionExtensionDefinition getSolutionExtension(String solutionName) {
		return solutionExtensions.get(solutionName);
	}

	public boolean solutionExtensionExists(String solutionName) {
		return solutionExtensions.containsKey(solutionName);
	}

	public void removeSolutionExtension(String solutionName) {
		// Removes only the definition; its extracted directory under deploy/ stays on disk.
		solutionExtensions.remove(solutionName);
	}
}
