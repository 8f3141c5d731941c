package unnamed;

import com.softproduct.mylbw.model.Group;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's local store, an H2 database: one table per model class, a column per field.
 */
public class Database extends JdbcRepository {
    private final Map<Class<?>, String> tables = new HashMap<>();
    private final Map<Class<?>, String> keys = new HashMap<>();

    public Database(ConnectionProvider connectionProvider) {
        setConnectionProvider(connectionProvider);
        try {
            openConnection();
            table(Group.class, "groups", "uuid", "uuid VARCHAR PRIMARY KEY, name VARCHAR, is_master BOOLEAN, "
                    + "is_personal BOOLEAN, is_shared BOOLEAN, share_name VARCHAR, is_new BOOLEAN");
        } catch (SQLException e) {
            throw new AppException(e);
        }
    }

    private void table(Class<?> type, String table, String key, String scheme) throws SQLException {
        tables.put(type, table);
        keys.put(type, key);
        if (!hasTable(table)) {
            createTable(type, table, scheme);
        }
    }

    public Group findGroup(String uuid) {
        List<Group> groups = query(Group.class, "uuid = ?", uuid);
        return groups.isEmpty() ? null : groups.get(0);
    }

    /** Inserts the entity, or replaces the stored one with the same key. */
    public <T> void save(T entity) {
        EntityMapper<T> mapper = mapper(entity);
        List<String> columns = mapper.getColumns();
        String sql = "MERGE INTO " + tables.get(entity.getClass()) + " (" + String.join(", ", columns)
                + ") KEY (" + keys.get(entity.getClass()) + ") VALUES (" + "?, ".repeat(columns.size() - 1) + "?)";
        update(sql, mapper.getValues(entity, columns));
    }

    /** Stores only the named columns of an entity that is stored already. */
    public <T> void saveFields(T entity, String... columns) {
        EntityMapper<T> mapper = mapper(entity);
        String key = keys.get(entity.getClass());
        List<String> names = List.of(columns);
        Object[] values = mapper.getValues(entity, names);
        Object[] params = java.util.Arrays.copyOf(values, values.length + 1);
        params[values.length] = mapper.getValues(entity, List.of(key))[0];
        update("UPDATE " + tables.get(entity.getClass()) + " SET " + String.join(" = ?, ", names)
                + " = ? WHERE " + key + " = ?", params);
    }

    /** The stored entities of a type that match a condition with ? placeholders. */
    public <T> List<T> query(Class<T> type, String condition, Object... params) {
        try {
            PreparedStatement statement = getConnection2().prepareStatement(
                    "SELECT * FROM " + tables.get(type) + " WHERE " + condition);
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            try (ResultSet resultSet = statement.executeQuery()) {
                return new EntityMapper<>(type).readAll(resultSet);
            }
        } catch (SQLException e) {
            throw new AppException(e);
        }
    }

    private void update(String sql, Object... params) {
        try (PreparedStatement statement = getConnection2().prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new AppException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> EntityMapper<T> mapper(T entity) {
        return new EntityMapper<>((Class<T>) entity.getClass());
    }
}
