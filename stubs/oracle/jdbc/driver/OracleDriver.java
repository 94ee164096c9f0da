/*
 * Stand-in for the Oracle JDBC driver and the Oracle server behind it, for tests and local runs.
 * No Oracle server can be had here. Each jdbc:oracle:thin: connection is handed on to an embedded
 * H2 database in Oracle mode, one database file per SID, in the folder that the system property
 * "dw1.dir" names (default: the current folder). The user and password are not checked. As each
 * connection opens, the tables of DW1.sql are created when they don't exist yet.
 */
package oracle.jdbc.driver;

import java.io.File;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class OracleDriver implements Driver {

	static {
		try {
			DriverManager.registerDriver(new OracleDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		// Host and port are ignored here; the real driver connects to them.
		String sid = url.substring(url.lastIndexOf(':') + 1);
		File file = new File(System.getProperty("dw1.dir", "."), sid).getAbsoluteFile();
		return new org.h2.Driver().connect("jdbc:h2:" + file
				+ ";MODE=Oracle;INIT=RUNSCRIPT FROM 'classpath:/DW1.sql'", new Properties());
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith("jdbc:oracle:thin:");
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
