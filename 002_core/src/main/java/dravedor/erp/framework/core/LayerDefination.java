/*
 * An immutable value holding the name, version and lowerLayer attributes of one Layer element.
 * LayerDefinationManager stores a missing attribute as null.
 */
package dravedor.erp.framework.core;

/**
 * 层定义：层名称、版本及下层
 */
public class LayerDefination {

	private final String layerName;
	private final String layerVersion;
	private final String lowerLayer;

	public LayerDefination(String layerName, String layerVersion, String lowerLayer) {
		this.layerName = layerName;
		this.layerVersion = layerVersion;
		this.lowerLayer = lowerLayer;
	}

	public String getLayerName() {
		return layerName;
	}

	public String getLayerVersion() {
		return layerVersion;
	}

	public String getLowerLayer() {
		return lowerLayer;
	}
}
