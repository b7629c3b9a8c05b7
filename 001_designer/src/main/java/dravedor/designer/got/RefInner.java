package dravedor.designer.got;

import dravedor.designer.got.vtd.EntityNode;
import dravedor.designer.got.vtd.GOTNode;

import java.util.List;

import org.dom4j.Element;

/**
 * A referenced inner node (a node with an id inside an entity) and the properties that point at
 * it.
 */
public class RefInner extends RefProperties {

	private final RefEntity refEntity;
	private String refInnerId;

	public RefInner(RefEntity refEntity, String refInnerId) {
		this.refEntity = refEntity;
		this.refInnerId = refInnerId;
	}

	public void setRefInnerId(String refInnerId) {
		this.refInnerId = refInnerId;
	}

	/**
	 * The inner node in the referenced entity, null while either is missing.
	 */
	public Element getElement() {
		EntityNode entityNode = refEntity.getEntityNode();
		return entityNode == null ? null
				: (Element) entityNode.toElement().selectSingleNode(String.format(".//*[@id='%s']", refInnerId));
	}

	public GOTNode getRefInnerNode() {
		Element element = getElement();
		return element == null ? null : new GOTNode(element);
	}

	public List<Element> getRefInnerPropertys() {
		return getRefElements();
	}
}
