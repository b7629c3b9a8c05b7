/*
 * Parses layers.xml from beside this class, once, in the constructor, and keeps the Layer elements
 * keyed by name.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Reads the layer chain from the resource layers.xml, top layer first.
 */
public class LayerDefinationManager {

	/**
	 * LinkedHashMap keeps the file order, which ClassLoaderManager walks backwards to chain parent
	 * loaders. A repeated name keeps its first position but takes the later element's values.
	 */
	private final Map<String, LayerDefination> layers = new LinkedHashMap<String, LayerDefination>();

	@SuppressWarnings("unchecked")
	public LayerDefinationManager() {
		try {
			Element root = new SAXReader().read(LayerDefinationManager.class.getResource("layers.xml")).getRootElement();
			for (Element layer : (List<Element>) root.elements("Layer")) {
				layers.put(layer.attributeValue("name"), new LayerDefination(layer.attributeValue("name"),
						layer.attributeValue("version"), layer.attributeValue("lowerLayer")));
			}
		} catch (DocumentException e) {
			throw new ERPException(ERPExceptionType.ERROR, "读取层定义错误", e);
		}
	}

	public LayerDefination getLayer(String layerName) {
		return layers.get(layerName);
	}

	/**
	 * Returns a new list on each call, so editing it leaves the stored layers unchanged.
	 */
	public List<LayerDefination> getLayers() {
		return new ArrayList<LayerDefination>(layers.values());
	}
}
