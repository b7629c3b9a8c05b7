/*
 * Holds a solution's attributes and layer dependencies from solution.xml and merges plugin entity
 * files into entity documents. The file constructor resolves the directory or package first, so an
 * extracted copy exists before any attribute is read. The no-argument constructor leaves every
 * field null except the empty dependency list, for the setters to fill.
 */
package dravedor.erp.framework.core.solution;

import dravedor.erp.framework.core.LayerComponentDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.util.GOTDom4jUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

/**
 * 方案定义：model/solution.xml
 */
public class SolutionDefinition extends LayerComponentDefinition {

	private String solutionId;
	private String solutionName;
	private String solutionVersion;
	private String solutionDescription;
	private String frameworkVersion;
	/**
	 * Initialized here so both constructors start with an empty list. getLayerDependencies returns
	 * this list itself, so a caller's changes show up in the definition.
	 */
	private List<SolutionLayerDependency> layerDependencies = new ArrayList<SolutionLayerDependency>();

	public SolutionDefinition() {
	}

	@SuppressWarnings("unchecked")
	public SolutionDefinition(File solutionFile) {
		Element solution = resolve(solutionFile, "solution.xml");
		solutionId = solution.attributeValue("id");
		solutionName = solution.attributeValue("name");
		solutionVersion = solution.attributeValue("version");
		solutionDescription = solution.attributeValue("description");
		frameworkVersion = solution.attributeValue("frameworkVersion");
		// Each LayerDependency child becomes one entry, in document order; a missing name or
		// version attribute becomes null.
		for (Element element : (List<Element>) solution.elements("LayerDependency")) {
			SolutionLayerDependency layerDependency = new SolutionLayerDependency();
			layerDependency.setLayerName(element.attributeValue("name"));
			layerDependency.setLayerVersion(element.attributeValue("version"));
			layerDependencies.add(layerDependency);
		}
	}

	public SolutionDeploymentMode getDeploymentMode() {
		return isPackage() ? SolutionDeploymentMode.Package : SolutionDeploymentMode.Source;
	}

	/**
	 * For a package, this is the model directory under deploy/, where the .got archive was also
	 * extracted.
	 */
	public File getSolutionModelDir() {
		return new File(getDir(), "model");
	}

	/**
	 * Replaces each document whose id the plugin holds an entity file for with that file.
	 */
	public void mergeSolutionPluginIncrement(Map<String, String> entityDocuments,
			SolutionPluginDefinition solutionPluginDefinition) {
		// replaceAll keeps the existing keys, so plugin files whose id is not already in the map
		// are never added; only existing documents are overwritten.
		entityDocuments.replaceAll((entityId, document) -> {
			// The entity type is derived from each id, and the plugin's files of that type are
			// listed again for every entry.
			File entityFile = solutionPluginDefinition.getEntityFiles(GOTDom4jUtils.getEntityType(entityId)).get(entityId);
			try {
				// For example, with ids A and B and a plugin file only for B, A keeps its text and
				// B gets the file's UTF-8 content.
				return entityFile == null ? document : FileUtils.readFileToString(entityFile, StandardCharsets.UTF_8);
			} catch (IOException e) {
				throw new ERPException(ERPExceptionType.ERROR, String.format("读取实体节点XML文件错误：%s", entityFile), e);
			}
		});
	}

	public String getSolutionId() {
		return solutionId;
	}

	public void setSolutionId(String solutionId) {
		this.solutionId = solutionId;
	}

	public String getSolutionName() {
		return solutionName;
	}

	public void setSolutionName(String solutionName) {
		this.solutionName = solutionName;
	}

	public String getSolutionVersion() {
		return solutionVersion;
	}

	public void setSolutionVersion(String solutionVersion) {
		this.solutionVersion = solutionVersion;
	}

	public String getSolutionDescription() {
		return solutionDescription;
	}

	public void setSolutionDescription(String solutionDescription) {
		this.solutionDescription = solutionDescription;
	}

	public String getFrameworkVersion() {
		return frameworkVersion;
	}

	public void setFrameworkVersion(String frameworkVersion) {
		this.frameworkVersion = frameworkVersion;
	}

	public List<SolutionLayerDependency> getLayerDependencies() {
		return layerDependencies;
	}
}
