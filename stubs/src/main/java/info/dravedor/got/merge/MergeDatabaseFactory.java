/*
 * Stand-in for the maker's info.dravedor.got library (not the real one): compares the data
 * dictionary's tables and fields with the database's, ignoring case.
 */
package info.dravedor.got.merge;

import info.dravedor.got.database.Database;
import info.dravedor.got.datadictionary.Datadictionary;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MergeDatabaseFactory {

	private static final MergeDatabaseFactory instance = new MergeDatabaseFactory();

	public static MergeDatabaseFactory getInstance() {
		return instance;
	}

	/**
	 * Reports each table or field missing from the database's current schema to onWorked, a failure
	 * to onException, and the end to onComplete.
	 */
	public void validateGotDatabase(Datadictionary datadictionary, Database database, ProgressMonitorAdapter monitor) {
		try (Connection connection = database.getConnection()) {
			Map<String, Set<String>> columns = new HashMap<String, Set<String>>();
			try (ResultSet rs = connection.getMetaData().getColumns(connection.getCatalog(), connection.getSchema(), "%", "%")) {
				while (rs.next()) {
					columns.computeIfAbsent(rs.getString("TABLE_NAME").toUpperCase(), t -> new HashSet<String>())
							.add(rs.getString("COLUMN_NAME").toUpperCase());
				}
			}
			for (Datadictionary.Table table : datadictionary.getTables()) {
				Set<String> tableColumns = columns.get(table.getName().toUpperCase());
				if (tableColumns == null) {
					monitor.onWorked(table.getId(), table.getName(), String.format("数据库中不存在表%s", table.getName()));
					continue;
				}
				for (String field : table.getFields()) {
					if (!tableColumns.contains(field.toUpperCase())) {
						monitor.onWorked(table.getId(), table.getName(), String.format("表%s中不存在字段%s", table.getName(), field));
					}
				}
			}
		} catch (SQLException e) {
			monitor.onException(e);
		}
		monitor.onComplete();
	}
}
