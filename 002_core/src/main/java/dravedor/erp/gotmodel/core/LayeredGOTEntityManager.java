/*
 * Works out an entity's type from its id string alone, through GOTDom4jUtils, without looking at
 * loaded entities.
 */
package dravedor.erp.gotmodel.core;

import dravedor.erp.gotmodel.util.GOTDom4jUtils;

/**
 * 分层实体管理：由实体id得到实体类型
 */
public class LayeredGOTEntityManager {

	public EntityType getEntityType(String entityId) {
		return GOTDom4jUtils.getEntityType(entityId);
	}
}
