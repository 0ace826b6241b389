// Stands in for the database's server-side JDBC driver (oracle.jdbc.OracleDriver): jdbc:default:connection,
// with or without the trailing colon, is the session's one connection (DefaultConnection).
package oracle.jdbc;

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

    public Connection defaultConnection() throws SQLException {
        return DefaultConnection.CONNECTION;
    }

    public Connection connect(String url, Properties info) throws SQLException {
        return acceptsURL(url) ? defaultConnection() : null;
    }

    /**
     * Only these two URLs are accepted, unlike the real driver, which also takes jdbc:oracle:
     * URLs; the major version of 1 below is fixed rather than the driver's own.
     */
    public boolean acceptsURL(String url) {
        return "jdbc:default:connection".equals(url) || "jdbc:default:connection:".equals(url);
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
        throw new SQLFeatureNotSupportedException("getParentLogger");
    }
}
