package dravedor.designer.got.vtd;

import java.util.List;
import java.util.stream.Collectors;

import org.dom4j.Element;

/**
 * A node of an entity: its element name is the node type, its name attribute the name.
 */
public class GOTNode {

	private final Element element;

	public GOTNode(Element element) {
		this.element = element;
	}

	public String getName() {
		return element.attributeValue("name");
	}

	public String getNodeType() {
		return element.getName();
	}

	public String getAttributeValue(String attributeName) {
		return element.attributeValue(attributeName);
	}

	@SuppressWarnings("unchecked")
	public List<GOTNode> selectNodes(String xpath) {
		return ((List<Element>) element.selectNodes(xpath)).stream().map(GOTNode::new).collect(Collectors.toList());
	}

	/**
	 * The Properties/Property with that Name, null when there is none.
	 */
	public GOTNode getProperty(String propertyName) {
		Element property = (Element) element.selectSingleNode(String.format("./Properties/Property[Name='%s']", propertyName));
		return property == null ? null : new GOTNode(property);
	}

	public String getRefEntityId() {
		return element.attributeValue("refentityid");
	}

	public String asXML() {
		return element.asXML();
	}

	public Element toElement() {
		return element;
	}
}
