/*
 * Reads db.properties from the classpath root on every call and opens a new JDBC connection with
 * the driver, url, user and password keys prefixed by the env name, so each env is one group of
 * four keys.
 */
package it.csi.qrcode.util;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Opens the JDBC connection for an env, with the settings of db.properties keyed by env
 * (env.driver, env.url, env.user, env.password).
 */
public class DBConnectionManager {

	public static Connection getConnection(String env) throws SQLException, ClassNotFoundException {
		Properties impostazioni = new Properties();
		try (InputStream input = DBConnectionManager.class.getResourceAsStream("/db.properties")) {
			impostazioni.load(input);
		} catch (IOException e) {
			throw new SQLException("Errore lettura db.properties: " + e.getMessage(), e);
		}
		String driver = impostazioni.getProperty(env + ".driver");
		// Only the driver key is checked, so an unknown env fails here with its name in the
		// message, while a missing url, user or password reaches DriverManager as null.
		if (driver == null) {
			throw new SQLException("Nessuna impostazione di connessione per env " + env);
		}
		// Loads and registers the driver class before DriverManager looks up the url.
		Class.forName(driver);
		return DriverManager.getConnection(impostazioni.getProperty(env + ".url"),
				impostazioni.getProperty(env + ".user"), impostazioni.getProperty(env + ".password"));
	}
}
