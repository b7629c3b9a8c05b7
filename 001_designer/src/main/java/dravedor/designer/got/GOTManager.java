/*
 * Contract of the designer's model: initialize and destroy bound its life, and entities are read
 * as dom4j elements or EntityNode wrappers, by id or by type and name. Edits come in as XML
 * strings, singly or in batches, and the reference index is read through RefEntity objects or
 * printed as one dom4j Document.
 */
package dravedor.designer.got;

import dravedor.designer.got.vtd.EntityNode;
import dravedor.erp.gotmodel.core.EntityType;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * The designer's editable GOT model of the loaded solutions, with its reference index and the
 * results of its reference and database checks.
 */
public interface GOTManager {

	void initialize();

	void destroy();

	boolean hasSafeMode();

	Map<String, Object> getErrors();

	EntityNode getEntityNode(String entityId);

	Element getEntity(String entityId);

	EntityNode getEntityNodeByName(EntityType entityType, String entityName);

	Element getEntityByName(EntityType entityType, String entityName);

	Map<String, Element> getEntitys(EntityType entityType);

	Map<String, Element> getEntitys();

	void addEntitys(Collection<String> xmls);

	EntityNode addEntity(String xml);

	/**
	 * Takes the new XML first and the stored XML second.
	 */
	EntityNode updateEntity(String currentEntityXml, String originalEntityXml);

	void removeEntitys(Set<String> entityIds);

	void removeEntity(String entityId);

	RefEntity getRefEntity(String entityId);

	Collection<RefEntity> getRefEntities();

	boolean ifRefExists(String entityId);

	void removeNotExistInner(Element entity);

	Document printRefEntitys();
}
