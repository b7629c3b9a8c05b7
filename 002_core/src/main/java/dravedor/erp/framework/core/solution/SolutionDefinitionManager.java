/*
 * Keeps resolved solutions keyed by the name attribute of solution.xml, not by the file name.
 */
package dravedor.erp.framework.core.solution;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 已解析的方案定义，按方案名称
 */
public class SolutionDefinitionManager {

	private final Map<String, SolutionDefinition> solutions = new ConcurrentHashMap<String, SolutionDefinition>();

	public void resolveSolution(File solutionFile) {
		SolutionDefinition solutionDefinition = new SolutionDefinition(solutionFile);
		// A later solution with the same name replaces the earlier one.
		solutions.put(solutionDefinition.getSolutionName(), solutionDefinition);
	}

	public SolutionDefinition getSolution(String solutionName) {
		return solutions.get(solutionName);
	}

	public List<SolutionDefinition> getSolutions() {
		// Returns a new list on each call, in no particular order.
		return new ArrayList<SolutionDefinition>(solutions.values());
	}

	public boolean solutionExists(String solutionName) {
		return solutions.containsKey(solutionName);
	}

	public void removeSolution(String solutionName) {
		// Removes only the definition; any extracted directory under deploy/ stays on disk.
		solutions.remove(solutionName);
	}
}
