/*
 * Holds one DataSource for the URL and builds the single Database on first request, passing itself
 * in; the DataSource opens each connection fresh through the H2 driver and closes it on release.
 */
package unnamed;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Gives JdbcRepository its connections to the database at one JDBC URL.
 */
public class ConnectionProvider {

    private final DataSource dataSource;
    private Database api;

    public ConnectionProvider(String jdbcUrl) {
        dataSource = new DataSource(jdbcUrl);
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    /** The app's store on this database, made on first use. */
    public synchronized Database getApi() {
        // Synchronized, so two threads calling this on first use get the same Database.
        if (api == null) {
            api = new Database(this);
        }
        return api;
    }

    /**
     * Opens a new connection on each call; releaseConnection closes it.
     */
    public static class DataSource {

        private final String jdbcUrl;

        DataSource(String jdbcUrl) {
            this.jdbcUrl = jdbcUrl;
        }

        public Connection getConnection() throws SQLException {
            // The driver is called directly, not through DriverManager, with empty properties.
            return org.h2.Driver.load().connect(jdbcUrl, new Properties());
        }

        public void releaseConnection(Connection connection) {
            if (connection == null) return;
            try {
                connection.close();
            } catch (SQLException e) {
                // A failure to close is rethrown unchecked; a null connection is ignored.
                throw new RuntimeException(e);
            }
        }
    }
}
