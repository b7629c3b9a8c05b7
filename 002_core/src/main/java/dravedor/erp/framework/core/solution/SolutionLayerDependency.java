/*
 * A mutable pair of layer name and version, filled by SolutionDefinition from one LayerDependency
 * element; either value may be null.
 */
package dravedor.erp.framework.core.solution;

/**
 * 方案依赖的层及其版本
 */
public class SolutionLayerDependency {

	private String layerName;
	private String layerVersion;

	public String getLayerName() {
		return layerName;
	}

	public void setLayerName(String layerName) {
		this.layerName = layerName;
	}

	public String getLayerVersion() {
		return layerVersion;
	}

	public void setLayerVersion(String layerVersion) {
		this.layerVersion = layerVersion;
	}
}
