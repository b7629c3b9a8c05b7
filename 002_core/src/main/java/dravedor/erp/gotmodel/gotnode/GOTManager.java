/*
 * Keeps the runtime model as one concurrent id-to-entity map per EntityType. Every map is created
 * in the constructor, so a lookup by type always finds one. Entities come in as XML strings and
 * leave by type and id.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.gotmodel.core.EntityType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 运行时GOT模型：各实体类型的实体，按id
 */
public class GOTManager {

	private final Map<EntityType, Map<String, GOT_Entity>> entitys = new ConcurrentHashMap<EntityType, Map<String, GOT_Entity>>();

	public GOTManager() {
		EntityType.stream().forEach(entityType -> entitys.put(entityType, new ConcurrentHashMap<String, GOT_Entity>()));
	}

	public void loadEntitys(List<String> entityXmls) {
		for (String entityXml : entityXmls) {
			GOT_Entity entity = new GOT_Entity(entityXml);
			// An entity with the same type and id as one already loaded replaces it. A missing id
			// attribute gives null, which ConcurrentHashMap rejects with NullPointerException.
			entitys.get(entity.getEntityType()).put(entity.getId(), entity);
		}
	}

	public void unloadEntitys(Map<EntityType, Set<String>> entityIds) {
		// Removing through keySet also removes the entries; ids that are not present are ignored.
		entityIds.forEach((entityType, ids) -> entitys.get(entityType).keySet().removeAll(ids));
	}

	public Collection<GOT_Entity> getEntitys(EntityType entityType) {
		// Returns a copy, so callers can iterate it while other threads load or unload entities.
		return new ArrayList<GOT_Entity>(entitys.get(entityType).values());
	}
}
