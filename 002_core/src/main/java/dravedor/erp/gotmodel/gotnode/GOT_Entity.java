/*
 * Parses the entity XML once, when the object is built, and keeps the root's type, id and
 * createdLayer next to the original text.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.util.GOTDom4jUtils;

import org.dom4j.Element;

/**
 * 运行时模型实体：实体类型为XML根节点名称
 */
public class GOT_Entity {

	private final EntityType entityType;
	private final String id;
	private final String createdLayer;
	private final String xml;

	public GOT_Entity(String xml) {
		Element element = GOTDom4jUtils.parserElement(xml);
		// valueOf throws IllegalArgumentException when the root name is not an EntityType
		// constant, for example a root element Query.
		this.entityType = EntityType.valueOf(element.getName());
		// attributeValue gives null when the attribute is absent, and the same holds for
		// createdLayer below.
		this.id = element.attributeValue("id");
		this.createdLayer = element.attributeValue("createdLayer");
		this.xml = xml;
	}

	public EntityType getEntityType() {
		return entityType;
	}

	public String getId() {
		return id;
	}

	public String getCreatedLayer() {
		return createdLayer;
	}

	public String getXml() {
		return xml;
	}
}
