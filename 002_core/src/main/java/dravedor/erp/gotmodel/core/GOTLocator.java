/*
 * Builds a new id-to-XML map from the entities GOTManager holds for one type, so later loads or
 * unloads do not change a map already returned.
 */
package dravedor.erp.gotmodel.core;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Entity;

import java.util.HashMap;
import java.util.Map;

/**
 * 运行时GOT模型实体文档：id -> XML
 */
public class GOTLocator {

	public Map<String, String> getEntityDocumentMap(EntityType entityType) {
		Map<String, String> documents = new HashMap<String, String>();
		for (GOT_Entity entity : ObjectContainer.getInstance(GOTManager.class).getEntitys(entityType)) {
			// Ids are the keys of GOTManager's map for this type, so they are unique and no entry
			// is overwritten here.
			documents.put(entity.getId(), entity.getXml());
		}
		return documents;
	}
}
