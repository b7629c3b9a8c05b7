package dravedor.designer.got;

import dravedor.designer.got.vtd.EntityNode;
import dravedor.erp.framework.core.ObjectContainer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Element;

/**
 * A referenced entity: the properties that point at it, and its referenced inner nodes by id. The
 * entity itself is looked up in the GOT model, so it is null while no entity has that id.
 */
public class RefEntity extends RefProperties {

	private String entityId;
	private final Map<String, RefInner> refInners = new ConcurrentHashMap<String, RefInner>();

	public RefEntity(String entityId) {
		this.entityId = entityId;
	}

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	public EntityNode getEntityNode() {
		return ObjectContainer.getInstance(GOTManager.class).getEntityNode(entityId);
	}

	public List<Element> getRefEntityPropertys() {
		return getRefElements();
	}

	public Map<String, RefInner> getRefInners() {
		return refInners;
	}

	public RefInner getRefInner(String refInnerId) {
		return refInners.get(refInnerId);
	}

	public void putRefInner(String refInnerId, RefInner refInner) {
		refInners.put(refInnerId, refInner);
	}

	public void removeRefInner(String refInnerId) {
		refInners.remove(refInnerId);
	}
}
