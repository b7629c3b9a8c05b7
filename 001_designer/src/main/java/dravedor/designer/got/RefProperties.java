package dravedor.designer.got;

import dravedor.designer.utils.GOTHelper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.dom4j.Element;

/**
 * The properties that point at one entity or inner node. A property is known by its path from its
 * entity, so a fresh parse of the same entity finds the properties registered before.
 */
abstract class RefProperties {

	private final List<Element> refElements = new CopyOnWriteArrayList<Element>();

	List<Element> getRefElements() {
		return refElements;
	}

	public boolean containsRefElement(Element property) {
		return indexOf(property) >= 0;
	}

	public void addRefElement(Element property) {
		refElements.add(property);
	}

	public void removeRefElement(Element property) {
		int index = indexOf(property);
		if (index >= 0) {
			refElements.remove(index);
		}
	}

	private int indexOf(Element property) {
		String propertyPath = GOTHelper.getPropertyPath(property);
		for (int i = 0; i < refElements.size(); i++) {
			if (propertyPath.equals(GOTHelper.getPropertyPath(refElements.get(i)))) {
				return i;
			}
		}
		return -1;
	}
}
