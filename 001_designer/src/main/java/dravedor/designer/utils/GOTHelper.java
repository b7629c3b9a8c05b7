package dravedor.designer.utils;

import dravedor.erp.gotmodel.util.GOTDom4jUtils;

import org.dom4j.Element;

/**
 * GOTDom4jUtils with the path of a property in its entity.
 */
public class GOTHelper extends GOTDom4jUtils {

	/**
	 * From the entity down to the property, each node with its id, a property with its Name, e.g.
	 * /Table[Sales.Table_Invoice]/Properties/Property[Customer].
	 */
	public static String getPropertyPath(Element property) {
		StringBuilder path = new StringBuilder();
		for (Element element = property; element != null; element = element.getParent()) {
			String key = element.attribute("id") != null ? element.attributeValue("id") : element.elementText("Name");
			path.insert(0, "/" + element.getName() + (key == null ? "" : "[" + key + "]"));
		}
		return path.toString();
	}
}
