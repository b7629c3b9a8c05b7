package dravedor.designer.got.vtd;

import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.util.GOTDom4jUtils;

import org.dom4j.Element;

/**
 * An entity of the GOT model; its type is read from its id.
 */
public class EntityNode extends GOTNode {

	public EntityNode(Element element) {
		super(element);
	}

	public static EntityNode parse(String xml) {
		return new EntityNode(GOTDom4jUtils.parserElement(xml));
	}

	public String getId() {
		return getAttributeValue("id");
	}

	public EntityType getEntityType() {
		return GOTDom4jUtils.getEntityType(getId());
	}
}
