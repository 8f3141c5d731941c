/*
 * Copies entity fields to and from database rows by reflection. The constructor collects the
 * declared fields that are neither static nor transient under snake_case names; getColumns gives
 * those names in declaration order, getValues reads the matching values from an entity, and
 * readAll builds one entity per ResultSet row. Enums go out as their name and come back through
 * Enum.valueOf.
 */
package unnamed;

import java.lang.reflect.Field;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Locale;

/**
 * Maps an entity's declared non-static fields to columns named in snake_case: field shareName is
 * column share_name.
 */
public class EntityMapper<T> {

    private final Class<T> entityClass;
    private final List<String> columns = new ArrayList<>();
    private final Map<String, Field> fields = new HashMap<>();

    public EntityMapper(Class<T> entityClass) {
        this.entityClass = entityClass;
        for (Field field : entityClass.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers())) continue;
            // Lets the later get and set calls reach private fields.
            field.setAccessible(true);
            columns.add(toColumnName(field.getName()));
            fields.put(toColumnName(field.getName()), field);
        }
    }

    /** The entity's values of the given columns, in their order. */
    public Object[] getValues(T entity, List<String> names) {
        Object[] values = new Object[names.size()];
        try {
            for (int i = 0; i < values.length; i++) {
                // The names are expected to come from getColumns, since each is looked up in the
                // same map.
                Object value = fields.get(names.get(i)).get(entity);
                // Enums are stored by name.
                values[i] = value instanceof Enum ? ((Enum<?>) value).name() : value;
            }
        } catch (IllegalAccessException e) {
            throw new AppException(e);
        }
        return values;
    }

    /** One entity for each row, its fields filled from the columns of the same names. */
    public List<T> readAll(ResultSet resultSet) throws SQLException {
        List<T> entities = new ArrayList<>();
        try {
            while (resultSet.next()) {
                // Needs a no-argument constructor; its lack, or one that throws, ends up as an
                // AppException.
                T entity = entityClass.getDeclaredConstructor().newInstance();
                for (String column : columns) {
                    Field field = fields.get(column);
                    field.set(entity, read(resultSet, column, field.getType()));
                }
                entities.add(entity);
            }
        } catch (ReflectiveOperationException e) {
            throw new AppException(e);
        }
        return entities;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object read(ResultSet resultSet, String column, Class<?> type) throws SQLException {
        if (type.isEnum()) {
            String name = resultSet.getString(column);
            // A null column leaves the enum field null; a name the enum lacks makes valueOf throw
            // IllegalArgumentException.
            return name == null ? null : Enum.valueOf((Class<Enum>) type, name);
        }
        // Primitive types are boxed because getObject takes the class to convert to: a long field
        // asks for Long.
        return resultSet.getObject(column, box(type));
    }

    private static Class<?> box(Class<?> type) {
        // Only boolean, long and int are boxed; every other type is passed on as it is.
        if (type == boolean.class) return Boolean.class;
        if (type == long.class) return Long.class;
        if (type == int.class) return Integer.class;
        return type;
    }

    public List<String> getColumns() {
        return columns;
    }

    private static String toColumnName(String fieldName) {
        // A lower-case letter or digit followed by a capital gets an underscore between them, then
        // all is lower-cased: shareName becomes share_name, page2Id becomes page2_id.
        return fieldName.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase(Locale.ROOT);
    }
}
