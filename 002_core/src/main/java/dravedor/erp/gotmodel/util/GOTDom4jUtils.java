package dravedor.erp.gotmodel.util;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.core.EntityType;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Entity XML helpers. An entity id is [namespace.]<EntityType>_<local>, e.g. Sales.Table_Customer.
 */
public class GOTDom4jUtils {

	public static Element parserElement(String xml) {
		try {
			return DocumentHelper.parseText(xml).getRootElement();
		} catch (DocumentException e) {
			throw new ERPException(ERPExceptionType.ERROR, "解析实体XML错误", e);
		}
	}

	/**
	 * 节点所属的实体节点，即最上层节点
	 */
	public static Element getEntityElement(Element element) {
		Element entityElement = element;
		while (entityElement.getParent() != null) {
			entityElement = entityElement.getParent();
		}
		return entityElement;
	}

	public static boolean isNamespaceId(String entityId) {
		return entityId.lastIndexOf('.') > 0;
	}

	public static String getNamespaceById(String entityId) {
		return entityId.substring(0, entityId.lastIndexOf('.'));
	}

	/**
	 * The text after the last dot up to '_'; null when that names no entity type or there is no id.
	 */
	public static EntityType getEntityType(String entityId) {
		if (entityId == null) {
			return null;
		}
		String localId = entityId.substring(entityId.lastIndexOf('.') + 1);
		String typeName = localId.substring(0, Math.max(localId.indexOf('_'), 0));
		return EntityType.stream().filter(type -> type.name().equals(typeName)).findFirst().orElse(null);
	}
}
