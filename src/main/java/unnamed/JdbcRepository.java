/*
 * Base class for JDBC data access that keeps one connection taken from a ConnectionProvider's data
 * source and offers schema checks, table creation and formatted select and update helpers. Call
 * setConnectionProvider and then openConnection before any helper that uses getConnection, because
 * getConnection throws until a connection is open. closeConnection hands the connection back to
 * the data source. Query text is built with String.format after quoteLiterals doubles the single
 * quotes in string arguments.
 */
package unnamed;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JdbcRepository {

    private ConnectionProvider connectionProvider;

    private Connection connection;

    protected final Logger log = LoggerFactory.getLogger(this.getClass());

    protected boolean hasColumn(String tableName, String columnName) throws SQLException {
        // The given table name is uppercased while the stored TABLE_NAME is not, whereas both
        // column names are uppercased, so only the column match ignores case; a count above zero
        // means the column is present.
        String sql = "SELECT count(*) FROM INFORMATION_SCHEMA.COLUMNS WHERE  TABLE_NAME= upper(?) AND upper(COLUMN_NAME) = upper(?)";
        try (PreparedStatement s = getConnection().prepareStatement(sql)) {
            s.setString(1, tableName);
            s.setString(2, columnName);
            ResultSet resultSet = s.executeQuery();
            resultSet.next();
            return resultSet.getInt(1) > 0;
        }
    }

    protected boolean hasTable(String tableName) throws SQLException {
        // The name is uppercased before the metadata lookup, and any returned row counts as the
        // table existing.
        try (ResultSet rsTables = getConnection().getMetaData().getTables(null, null, tableName.toUpperCase(), null)) {
            return rsTables.next();
        }
    }

    protected <T> void createTable(Class<T> tclass, String tableName, String scheme) {
        EntityMapper<T> mapper = new EntityMapper<>(tclass);
        String format = "CREATE TABLE {table} ({scheme})";
        String sql = format.replace("{table}", tableName).replace("{scheme}", scheme);

        // This goes through the provider's data source rather than getConnection, so this method
        // needs no opened connection.
        TableCreator<T> creator = new TableCreator<>(mapper, getConnectionProvider().getDataSource(), sql, tableName);
        creator.execute();
    }

    protected ResultSet executeSelect(String sql, Object... params) throws SQLException {
        // Example: "SELECT * FROM t WHERE name = '%s'" with "O'Hara" becomes "SELECT * FROM t
        // WHERE name = 'O''Hara'".
        String query = String.format(sql, quoteLiterals(params));
        log.info("executeSelect({})", query);
        // The statement stays open here because closing it would also close the returned
        // ResultSet.
        Statement s = getConnection().createStatement();
        return s.executeQuery(query);
    }

    protected int executeUpdate(String sql, Object... params) throws SQLException {
        String query = String.format(sql, quoteLiterals(params));
        log.info("executeUpdate({})", query);
        try (Statement s = getConnection().createStatement()) {
            return s.executeUpdate(query);
        }
    }

    private static Object[] quoteLiterals(Object... params) {
        // A null array gives back null, and values that are not strings, such as numbers, pass
        // through unchanged.
        if (params == null) return null;
        Object[] quoted = new Object[params.length];
        for (int i = 0; i < params.length; i++) {
            Object p = params[i];
            quoted[i] = (p instanceof CharSequence) ? p.toString().replace("'", "''") : p;
        }
        return quoted;
    }

    protected Connection getConnection() {
        if(connection==null) throw new RuntimeException("connection was not opened");
        return connection;
    }

    protected ConnectionProvider getConnectionProvider() {
        return connectionProvider;
    }

    protected void openConnection() throws SQLException {
        connection = getConnectionProvider().getDataSource().getConnection();
    }

    protected void closeConnection() {
        getConnectionProvider().getDataSource().releaseConnection(connection);
        // Clearing the field makes later helper calls fail in getConnection until openConnection
        // runs again.
        connection = null;
    }

    protected void setConnectionProvider(ConnectionProvider connectionProvider) {
        this.connectionProvider = connectionProvider;
    }
}
