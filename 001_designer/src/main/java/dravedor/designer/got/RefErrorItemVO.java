/*
 * Records where a reference error sits in a dom4j model tree: the owning root entity, an inner
 * table or a branch. It also keeps the property name and the error text, which toString writes out
 * as one comma-separated line.
 */
package dravedor.designer.got;

import dravedor.designer.utils.GOTHelper;

import org.dom4j.Element;

public class RefErrorItemVO {
    enum NodeType {
        Entity, Inner, Branch
    }

    public NodeType nodeType;

    public String entityId;

    public String innerId;

    public String propertyName;

    public String errorInfo;

    public RefErrorItemVO(Element property, String errorInfo) {
        Element entityNode = GOTHelper.getEntityElement(property);
        // A property that is not the entity itself is taken to belong to its grandparent element,
        // one container level above the property.
        Element currentNode = property == entityNode ? entityNode : property.getParent().getParent();

        //Root Entity
        if (entityNode == currentNode) {
            nodeType = NodeType.Entity;
            entityId = entityNode.attributeValue("id");
            innerId = null;
        } else if (currentNode.attribute("id") == null) {//分支的情况
            this.nodeType = NodeType.Branch;
            entityId = entityNode.attributeValue("id");
            innerId = null;
        } else {//内部表
            nodeType = NodeType.Inner;
            entityId = entityNode.attributeValue("id");
            innerId = currentNode.attributeValue("id");
        }

        this.propertyName = property.elementText("Name");
        this.errorInfo = errorInfo;
    }

    @Override
    public String toString() {
        return nodeType + "," +
                entityId + "," +
                innerId + "," +
                propertyName + "," +
                errorInfo;
    }


}
