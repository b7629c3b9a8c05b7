/*
 * Stand-in for the maker's info.dravedor.got library (not the real one): the model's database, a
 * JDBC connection from the system properties dravedor.db.url, dravedor.db.user and
 * dravedor.db.password.
 */
package info.dravedor.got.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class Database {

	public Connection getConnection() throws SQLException {
		return DriverManager.getConnection(System.getProperty("dravedor.db.url"),
				System.getProperty("dravedor.db.user", ""), System.getProperty("dravedor.db.password", ""));
	}
}
