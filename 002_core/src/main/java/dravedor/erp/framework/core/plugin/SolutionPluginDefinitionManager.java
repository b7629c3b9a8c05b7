/*
 * Holds plugin definitions in one map keyed by plugin name across all solutions. Two plugins with
 * the same name, even from different solutions, cannot both be kept.
 */
package dravedor.erp.framework.core.plugin;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * 已解析的方案插件定义，按插件名称
 */
public class SolutionPluginDefinitionManager {

	private final Map<String, SolutionPluginDefinition> solutionPlugins = new ConcurrentHashMap<String, SolutionPluginDefinition>();

	public void resolveSolutionPlugin(File solutionPluginFile) {
		SolutionPluginDefinition solutionPluginDefinition = new SolutionPluginDefinition(solutionPluginFile);
		solutionPlugins.put(solutionPluginDefinition.getName(), solutionPluginDefinition);
	}

	public List<SolutionPluginDefinition> getSolutionPlugins(String solutionName) {
		// Sorting by name gives a fixed order whatever the map's iteration order; for example,
		// plugins b and a come back as a, then b.
		return solutionPlugins.values().stream().filter(p -> p.getSolutionName().equals(solutionName))
				.sorted((a, b) -> a.getName().compareTo(b.getName())).collect(Collectors.toList());
	}

	public SolutionPluginDefinition getSolutionPlugin(String solutionPluginName) {
		return solutionPlugins.get(solutionPluginName);
	}

	public void removeSolutionPlugins(String solutionName) {
		// Removing from the values view removes the map entries themselves.
		solutionPlugins.values().removeIf(p -> p.getSolutionName().equals(solutionName));
	}
}
