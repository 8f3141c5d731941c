/*
 * Runs one given CREATE TABLE statement on a connection borrowed from the data source, and always
 * releases that connection.
 */
package unnamed;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Runs a CREATE TABLE statement for an entity's table on a connection of its own.
 */
public class TableCreator<T> {

    private final ConnectionProvider.DataSource dataSource;
    private final String sql;
    private final String table;

    /**
     * The given SQL already names the columns, so the mapper is not read here.
     */
    public TableCreator(EntityMapper<T> mapper, ConnectionProvider.DataSource dataSource,
            String sql, String table) {
        this.dataSource = dataSource;
        this.sql = sql;
        this.table = table;
    }

    /**
     * Any SQLException becomes a RuntimeException that names the table. The finally block releases
     * the connection even when getConnection threw, passing null in that case.
     */
    public void execute() {
        Connection connection = null;
        try {
            connection = dataSource.getConnection();
            // The statement is closed before the connection is released.
            try (Statement statement = connection.createStatement()) {
                statement.execute(sql);
            }
        } catch (SQLException e) {
            throw new RuntimeException("cannot create table " + table, e);
        } finally {
            dataSource.releaseConnection(connection);
        }
    }
}
