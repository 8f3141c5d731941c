/*
 * Maps model classes to H2 tables through two registries, one for the table name and one for the
 * key column, which are filled while the constructor creates any missing table. The generic save,
 * saveFields and query build their SQL from these registries and use EntityMapper to turn an
 * entity into column values and rows back into entities. The typed helpers below wrap single
 * statements for groups, annotations, news, categories, PAKs, usage events and recent queries.
 * Every SQLException surfaces as the unchecked AppException.
 */
package unnamed;

import com.softproduct.mylbw.model.Annotation;
import com.softproduct.mylbw.model.AnnotationContent;
import com.softproduct.mylbw.model.AnnotationPlace;
import com.softproduct.mylbw.model.Document;
import com.softproduct.mylbw.model.Category;
import com.softproduct.mylbw.model.Group;
import com.softproduct.mylbw.model.News;
import com.softproduct.mylbw.model.Pak;
import com.softproduct.mylbw.model.SearchQuery;
import com.softproduct.mylbw.model.Version;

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
    /**
     * Table name and key column per model class, filled by table() in the constructor; save,
     * saveFields and query build their SQL from these maps, so an unregistered class puts null
     * into the statement.
     */
    private final Map<Class<?>, String> tables = new HashMap<>();
    private final Map<Class<?>, String> keys = new HashMap<>();

    public Database(ConnectionProvider connectionProvider) {
        setConnectionProvider(connectionProvider);
        try {
            openConnection();
            // Each table() call registers the class and creates its table only when it is absent,
            // so an existing table keeps its columns even if the scheme text here changes.
            table(Group.class, "groups", "uuid", "uuid VARCHAR PRIMARY KEY, name VARCHAR, description VARCHAR, is_master BOOLEAN, "
                    + "is_personal BOOLEAN, is_shared BOOLEAN, share_name VARCHAR, is_new BOOLEAN");
            table(Document.class, "documents", "document_id", "document_id BIGINT PRIMARY KEY, title VARCHAR, "
                    + "titleshort VARCHAR, description VARCHAR, document_type INT, format VARCHAR, cover_path VARCHAR, "
                    + "is_single_cover BOOLEAN, is_archive BOOLEAN, is_shop BOOLEAN");
            table(Version.class, "versions", "version_id", "version_id BIGINT PRIMARY KEY, document_id BIGINT, "
                    + "title VARCHAR, titleshort VARCHAR, edition VARCHAR, edition_short VARCHAR, description VARCHAR, "
                    + "publisher_name VARCHAR, page_count INT, pages_downloaded INT, trial_page_count INT, "
                    + "last_seen_page INT, size BIGINT, trial_size BIGINT, document_type INT, cover_path VARCHAR, "
                    + "is_downloaded BOOLEAN, is_downloading BOOLEAN, is_owner BOOLEAN, is_trial_reading BOOLEAN, "
                    + "is_shop BOOLEAN, is_print_shop BOOLEAN, is_on_desk BOOLEAN");
            table(News.class, "news", "id", "id BIGINT PRIMARY KEY, title VARCHAR, is_viewed BOOLEAN, data_dir VARCHAR");
            // name is UNIQUE; createCategory checks for the name before it inserts.
            table(Category.class, "categories", "id", "id BIGINT AUTO_INCREMENT PRIMARY KEY, name VARCHAR UNIQUE");
            // The document–category link has no model class, so its table is created directly; the
            // composite key allows each pair once.
            update("CREATE TABLE IF NOT EXISTS document_categories (document_id BIGINT, category_id BIGINT, "
                    + "PRIMARY KEY (document_id, category_id))");
            // AUTO_INCREMENT ids give the usage events an order, which deleteUsageEvents relies on
            // when it drops the sent ones by id.
            table(Tracker.Event.class, "usage_events", "id", "id BIGINT AUTO_INCREMENT PRIMARY KEY, type VARCHAR, "
                    + "version_id BIGINT, is_trial BOOLEAN, page INT, url VARCHAR, logged_at BIGINT");
            table(SearchQuery.class, "recent_queries", "id", "id BIGINT AUTO_INCREMENT PRIMARY KEY, "
                    + "query_string VARCHAR, search_type VARCHAR, target VARCHAR");
            table(Annotation.class, "annotations", "uuid", "uuid VARCHAR PRIMARY KEY, version_id BIGINT, "
                    + "start_page INT, end_page INT, update_time TIMESTAMP, type VARCHAR, color VARCHAR, "
                    + "is_changed BOOLEAN, is_deleted BOOLEAN, group_uuids VARCHAR");
            table(AnnotationPlace.class, "annotation_places", "annotation_uuid", "annotation_uuid VARCHAR PRIMARY KEY, "
                    + "start_page INT, end_page INT, annotated_text VARCHAR");
            table(AnnotationContent.class, "annotation_contents", "uuid", "uuid VARCHAR PRIMARY KEY, "
                    + "annotation_uuid VARCHAR, type VARCHAR, note VARCHAR, data VARCHAR, update_time TIMESTAMP");
            table(Pak.class, "paks", "login", "login VARCHAR PRIMARY KEY, password VARCHAR, error VARCHAR, "
                    + "is_reader BOOLEAN, is_blocked BOOLEAN, is_valid BOOLEAN, is_activated BOOLEAN");
        } catch (SQLException e) {
            // Any failure while opening the connection or creating tables makes construction fail
            // with AppException.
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
        // uuid is the key, so at most one row matches; null when none does.
        return groups.isEmpty() ? null : groups.get(0);
    }

    public void deleteGroup(String uuid) {
        update("DELETE FROM groups WHERE uuid = ?", uuid);
    }

    /** Removes the annotation, its place and its contents from the store. */
    public void deleteAnnotation(String uuid) {
        // The contents and the place are found by annotation_uuid and removed before the
        // annotation row, each in its own statement.
        update("DELETE FROM annotation_contents WHERE annotation_uuid = ?", uuid);
        update("DELETE FROM annotation_places WHERE annotation_uuid = ?", uuid);
        update("DELETE FROM annotations WHERE uuid = ?", uuid);
    }

    public void deleteAnnotationContent(String uuid) {
        update("DELETE FROM annotation_contents WHERE uuid = ?", uuid);
    }

    /** Inserts the entity, or replaces the stored one with the same key. */
    public <T> void save(T entity) {
        EntityMapper<T> mapper = mapper(entity);
        List<String> columns = mapper.getColumns();
        // Columns [id, title, is_viewed] on News give MERGE INTO news (id, title, is_viewed) KEY
        // (id) VALUES (?, ?, ?): repeat makes size - 1 "?, " parts, and the final ? closes the
        // list.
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
        // The key value goes last, to match the WHERE placeholder: saveFields(news, "is_viewed")
        // runs UPDATE news SET is_viewed = ? WHERE id = ? with [viewed, id].
        Object[] params = java.util.Arrays.copyOf(values, values.length + 1);
        params[values.length] = mapper.getValues(entity, List.of(key))[0];
        // Joining with " = ?, " puts a placeholder after every column but the last, which gets its
        // own " = ?"; columns a and b give SET a = ?, b = ? WHERE.
        update("UPDATE " + tables.get(entity.getClass()) + " SET " + String.join(" = ?, ", names)
                + " = ? WHERE " + key + " = ?", params);
    }

    /** The stored entities of a type that match a condition with ? placeholders. */
    public <T> List<T> query(Class<T> type, String condition, Object... params) {
        try {
            // The condition is pasted into the SQL as given; values belong in params, which are
            // bound in order to its ? marks.
            PreparedStatement statement = getConnection().prepareStatement(
                    "SELECT * FROM " + tables.get(type) + " WHERE " + condition);
            for (int i = 0; i < params.length; i++) {
                // JDBC parameter indexes start at 1.
                statement.setObject(i + 1, params[i]);
            }
            try (ResultSet resultSet = statement.executeQuery()) {
                // The result set is closed after EntityMapper has read every row into a new
                // entity.
                return new EntityMapper<>(type).readAll(resultSet);
            }
        } catch (SQLException e) {
            throw new AppException(e);
        }
    }

    private void update(String sql, Object... params) {
        // Every write goes through here; the statement is closed after it runs, and the row count
        // is dropped.
        try (PreparedStatement statement = getConnection().prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new AppException(e);
        }
    }

    /** The stored news, newest (highest id) first. */
    public List<News> getNews() {
        // TRUE makes the WHERE clause match every row, so ORDER BY can follow it.
        return query(News.class, "TRUE ORDER BY id DESC");
    }

    /** Stores a news item from the server; whether it was viewed is kept. */
    public void saveNews(News news) {
        List<News> stored = query(News.class, "id = ?", news.getId());
        // The server's copy has no viewed state: a stored item with is_viewed true stays viewed,
        // and a new id starts unviewed.
        news.setViewed(!stored.isEmpty() && stored.get(0).isViewed());
        save(news);
    }

    public void markNewsViewed(News news) {
        news.setViewed(true);
        saveFields(news, "is_viewed");
    }

    /** All categories, by name. */
    public List<Category> getCategories() {
        return query(Category.class, "TRUE ORDER BY name");
    }

    /** The new category, or null when one with this name exists already. */
    public Category createCategory(String name) {
        // A duplicate name returns null instead of failing on the UNIQUE column.
        if (!query(Category.class, "name = ?", name).isEmpty()) {
            return null;
        }
        update("INSERT INTO categories (name) VALUES (?)", name);
        // Read back by name to get the id that AUTO_INCREMENT assigned.
        return query(Category.class, "name = ?", name).get(0);
    }

    public void renameCategory(long categoryId, String name) {
        update("UPDATE categories SET name = ? WHERE id = ?", name, categoryId);
    }

    public void deleteCategory(long categoryId) {
        // The document links go first, so no link is left pointing at a removed category.
        update("DELETE FROM document_categories WHERE category_id = ?", categoryId);
        update("DELETE FROM categories WHERE id = ?", categoryId);
    }

    public void deletePak(String login) {
        update("DELETE FROM paks WHERE login = ?", login);
    }

    /** The categories of a document, by name. */
    public List<Category> getDocumentCategories(long documentId) {
        return query(Category.class, "id IN (SELECT category_id FROM document_categories WHERE document_id = ?) ORDER BY name",
                documentId);
    }

    public void addCategoryToDocument(long categoryId, long documentId) {
        // MERGE on the pair makes adding a category the document already has do nothing.
        update("MERGE INTO document_categories (document_id, category_id) KEY (document_id, category_id) VALUES (?, ?)",
                documentId, categoryId);
    }

    public void removeCategoryFromDocument(long categoryId, long documentId) {
        update("DELETE FROM document_categories WHERE document_id = ? AND category_id = ?", documentId, categoryId);
    }

    /** Appends a usage event to the queue that Tracker sends; the store gives its id. */
    public void addUsageEvent(Tracker.Event event) {
        update("INSERT INTO usage_events (type, version_id, is_trial, page, url, logged_at) VALUES (?, ?, ?, ?, ?, ?)",
                event.type, event.versionId, event.isTrial, event.page, event.url, event.loggedAt);
    }

    /** Drops the usage events up to the given id once they have been sent. */
    public void deleteUsageEvents(long lastId) {
        // Ids only grow, so every event up to lastId is removed and the later ones stay.
        update("DELETE FROM usage_events WHERE id <= ?", lastId);
    }

    /** The last ten queries run, newest first. */
    public List<SearchQuery> getRecentQueries() {
        return query(SearchQuery.class, "TRUE ORDER BY id DESC LIMIT 10");
    }

    /** Keeps a query as the newest recent one; an older run of the same text is dropped. */
    public void addRecentQuery(SearchQuery query) {
        // Deleting first and then inserting gives the rerun query the highest id, so
        // getRecentQueries lists it first.
        update("DELETE FROM recent_queries WHERE query_string = ?", query.getQueryString());
        // The search type and the target are stored by their enum names.
        update("INSERT INTO recent_queries (query_string, search_type, target) VALUES (?, ?, ?)",
                query.getQueryString(), query.getSearchType().name(), query.getTarget().name());
    }

    @SuppressWarnings("unchecked")
    private static <T> EntityMapper<T> mapper(T entity) {
        // getClass returns Class<? extends T>, so the cast to Class<T> needs the unchecked warning
        // suppressed.
        return new EntityMapper<>((Class<T>) entity.getClass());
    }
}
