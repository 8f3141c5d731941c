/*
 * Exercises JdbcRepository against a fresh in-memory H2 database for every test, opened before and
 * closed after it, and checks table and column lookups, the error raised when no connection is
 * open, and how format-style parameters are quoted into SQL.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.sql.ResultSet;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class JdbcRepositoryTest {

    /**
     * Serves only as the type passed to createTable; the test never reads its fields.
     */
    private static class Note {
        int id;
        long userId;
    }

    private final JdbcRepository repository = new JdbcRepository();

    @Before
    public void open() throws Exception {
        // The random UUID in the URL gives each test its own in-memory database, so tables made in
        // one test never appear in another.
        repository.setConnectionProvider(new ConnectionProvider("jdbc:h2:mem:" + UUID.randomUUID()));
        repository.openConnection();
    }

    @After
    public void close() {
        repository.closeConnection();
    }

    @Test
    public void createTableMakesTheTable() throws Exception {
        assertFalse(repository.hasTable("notes"));
        repository.createTable(Note.class, "notes", "id INT, user_id BIGINT");
        assertTrue(repository.hasTable("notes"));
    }

    @Test
    public void hasColumnMatchesTheWholeName() throws Exception {
        repository.executeUpdate("CREATE TABLE t (userxid INT)");
        // The column is userxid; USER_ID would match it only if '_' were read as a
        // single-character LIKE wildcard, so false here shows the whole name is compared.
        assertFalse(repository.hasColumn("t", "USER_ID"));
        assertTrue(repository.hasColumn("t", "userxid"));
    }

    @Test
    public void hasTableWithoutConnectionSaysSo() {
        repository.closeConnection();
        RuntimeException e = assertThrows(RuntimeException.class, () -> repository.hasTable("notes"));
        // The test closes the connection itself and @After closes it again, so a second
        // closeConnection must not fail.
        assertEquals("connection was not opened", e.getMessage());
    }

    @Test
    public void updateAndSelectQuoteTextParameters() throws Exception {
        repository.executeUpdate("CREATE TABLE t (name VARCHAR(20))");
        // The apostrophe in O'Brien has to be escaped when it is placed inside the quoted %s, or
        // the statement would be malformed; the select then finds the row by the same value.
        repository.executeUpdate("INSERT INTO t VALUES ('%s')", "O'Brien");
        ResultSet resultSet = repository.executeSelect("SELECT name FROM t WHERE name = '%s'", "O'Brien");
        assertTrue(resultSet.next());
        assertEquals("O'Brien", resultSet.getString(1));
    }
}
