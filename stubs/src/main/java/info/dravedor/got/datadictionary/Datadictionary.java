/*
 * Stand-in for the maker's info.dravedor.got library (not the real one): the tables the model
 * defines, read from the Table entities of the runtime GOT model.
 */
package info.dravedor.got.datadictionary;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.GOTLocator;
import dravedor.erp.gotmodel.util.GOTDom4jUtils;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public class Datadictionary {

	@SuppressWarnings("unchecked")
	public List<Table> getTables() {
		List<Table> tables = new ArrayList<Table>();
		ObjectContainer.getInstance(GOTLocator.class).getEntityDocumentMap(EntityType.Table).forEach((id, xml) -> {
			Element table = GOTDom4jUtils.parserElement(xml);
			List<String> fields = new ArrayList<String>();
			for (Element field : (List<Element>) table.selectNodes("./TableFields/TableField")) {
				fields.add(field.attributeValue("name"));
			}
			tables.add(new Table(id, table.attributeValue("name"), fields));
		});
		return tables;
	}

	public static class Table {
		private final String id;
		private final String name;
		private final List<String> fields;

		Table(String id, String name, List<String> fields) {
			this.id = id;
			this.name = name;
			this.fields = fields;
		}

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public List<String> getFields() {
			return fields;
		}
	}
}
