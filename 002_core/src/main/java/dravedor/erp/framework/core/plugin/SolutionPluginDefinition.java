/*
 * Resolves a plugin directory or package and reads the name and solution attributes of plugin.xml.
 * The name keys the plugin among every solution's plugins, and the solution attribute links it to
 * its owner.
 */
package dravedor.erp.framework.core.plugin;

import dravedor.erp.framework.core.LayerComponentDefinition;

import java.io.File;

import org.dom4j.Element;

/**
 * 方案插件定义：model/plugin.xml
 */
public class SolutionPluginDefinition extends LayerComponentDefinition {

	private final String name;
	private final String solutionName;

	public SolutionPluginDefinition(File solutionPluginFile) {
		Element plugin = resolve(solutionPluginFile, "plugin.xml");
		name = plugin.attributeValue("name");
		solutionName = plugin.attributeValue("solution");
	}

	/**
	 * Package means resolve received a file, so getDir points to the extracted copy under deploy/.
	 */
	public SolutionPluginDeploymentMode getDeploymentMode() {
		return isPackage() ? SolutionPluginDeploymentMode.Package : SolutionPluginDeploymentMode.Source;
	}

	public String getName() {
		return name;
	}

	public String getSolutionName() {
		return solutionName;
	}
}
