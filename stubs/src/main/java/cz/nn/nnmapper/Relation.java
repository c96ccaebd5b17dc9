// Stand-in for the maker's absent ORM library (nnmapper), written from its callers in this project.
package cz.nn.nnmapper;

import cz.nn.nnmapper.EntityMeta.Col;
import cz.nn.nnmapper.exception.NoRecordException;
import cz.nn.nnmapper.exception.SaveException;

import java.lang.reflect.Field;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Supplier;

import org.springframework.dao.ConcurrencyFailureException;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.jdbc.core.RowCallbackHandler;

/**
 * Maps an entity class and the joins declared on it (an object graph) to SQL.
 * <p>
 * select*, loadMany: "select &lt;columns of every alias&gt; from &lt;table&gt; &lt;alias&gt; " + the caller's SQL,
 * which joins the declared aliases itself. loadManyAll, loadManyByFields, loadOneById*: the joins are
 * generated (left joins) from the {@link Assoc} of the parent fields. Rows are folded into one object per
 * root key, in row order; children are kept once per parent and key.
 * <p>
 * save: insert (IDENTITY id null, the generated row is copied back), update (IDENTITY id set) or update-else-insert
 * (PASSED ids), cascading through the declared joins. Database failures on writes are thrown as SaveException.
 * <p>
 * The configuration methods change this relation and return it; the query methods keep no state, so a configured
 * relation can be shared.
 */
public class Relation<T> {

    private final Class<T> type;
    private String alias;
    private final List<Join<?>> joins = new ArrayList<>();
    private boolean nonInsertableNulls;
    private boolean nonUpdatableNulls;
    private final Set<String> nonInsertableFields = new HashSet<>();

    public Relation(Class<T> type) {
        this.type = type;
    }

    public Class<T> getType() {
        return type;
    }

    public Relation<T> withAlias(String alias) {
        this.alias = alias;
        return this;
    }

    public Relation<T> withJoins(Join<?>... joins) {
        this.joins.addAll(Arrays.asList(joins));
        return this;
    }

    /**
     * INSERT leaves out null fields, so database defaults apply.
     */
    public Relation<T> withNonInsertableNulls() {
        this.nonInsertableNulls = true;
        return this;
    }

    /**
     * UPDATE leaves out null fields (partial update); otherwise every column is written.
     */
    public Relation<T> withNonUpdatableNulls() {
        this.nonUpdatableNulls = true;
        return this;
    }

    /**
     * These fields (Java names) of the root entity are never inserted.
     */
    public Relation<T> withNonInsertableFields(String... fieldNames) {
        this.nonInsertableFields.addAll(Arrays.asList(fieldNames));
        return this;
    }

    // ---------------------------------------------------------------- reading with the caller's SQL

    public List<T> selectMany(DSConf dsConf, String appendSql) {
        return selectMany(dsConf, appendSql, Map.of());
    }

    public List<T> selectMany(DSConf dsConf, String appendSql, Map<String, ?> params) {
        Node root = plan();
        return query(dsConf, root, selectSql(root, from(root)) + " " + appendSql, params);
    }

    public List<T> selectMany(DSConf dsConf, SimpleQuery query) {
        return selectMany(dsConf, query.getSql(), query.getParams());
    }

    /**
     * Throws NoRecordException without a row, IncorrectResultSizeDataAccessException for several roots.
     */
    public T selectOne(DSConf dsConf, String appendSql, Map<String, ?> params) {
        return selectOneOpt(dsConf, appendSql, params)
                .orElseThrow(() -> new NoRecordException("No " + type.getSimpleName() + " found"));
    }

    public Optional<T> selectOneOpt(DSConf dsConf, String appendSql, Map<String, ?> params) {
        return single(selectMany(dsConf, appendSql, params));
    }

    /**
     * Counts distinct root rows over the same FROM and appended SQL.
     */
    public long selectCount(DSConf dsConf, SimpleQuery query) {
        Node root = plan();
        EntityMeta meta = root.meta;
        String counted;
        if (meta.ids().isEmpty()) {
            counted = "*";
        } else {
            StringJoiner keys = new StringJoiner(", ", meta.ids().size() > 1 ? "distinct (" : "distinct ",
                    meta.ids().size() > 1 ? ")" : "");
            meta.ids().forEach(c -> keys.add(root.alias + "." + EntityMeta.quote(c.name)));
            counted = keys.toString();
        }
        String sql = "select count(" + counted + ") from " + from(root) + " " + query.getSql();
        Long count = read(() -> dsConf.getJdbc().queryForObject(sql, query.getParams(), Long.class));
        return count == null ? 0 : count;
    }

    /**
     * Like selectMany, the caller's SQL joins the declared aliases.
     */
    public List<T> loadMany(DSConf dsConf, String appendSql, Map<String, ?> params) {
        return selectMany(dsConf, appendSql, params);
    }

    /**
     * For PostgresPageUtil: selectMany restricted to the root rows with the given ids.
     */
    public List<T> selectManyByRootIds(DSConf dsConf, Collection<?> ids, String appendSql, Map<String, ?> params) {
        if (ids.isEmpty()) {
            return new ArrayList<>();
        }
        Node root = plan();
        String restricted = "(select * from " + EntityMeta.quote(root.meta.getTable()) + " where "
                + EntityMeta.quote(root.meta.singleId().name) + " in (:nnRootIds)) " + root.alias;
        Map<String, Object> all = new HashMap<>(params);
        all.put("nnRootIds", ids);
        return query(dsConf, root, selectSql(root, restricted) + " " + appendSql, all);
    }

    // ---------------------------------------------------------------- reading with generated joins

    public List<T> loadManyAll(DSConf dsConf) {
        return loadManyByFields(dsConf, Map.of());
    }

    /**
     * Keys are Java field names of the root; a null value matches NULL.
     */
    public List<T> loadManyByFields(DSConf dsConf, Map<String, ?> fieldValues) {
        Node root = plan();
        Map<String, Object> params = new HashMap<>();
        String where = whereFields(root.meta, root.alias + ".", fieldValues, params);
        return query(dsConf, root, selectSql(root, from(root)) + generatedJoins(root) + where + orderById(root),
                params);
    }

    /**
     * Throws NoRecordException when there is no such row.
     */
    public T loadOneById(DSConf dsConf, Object id) {
        return loadOneByIdOpt(dsConf, id)
                .orElseThrow(() -> new NoRecordException("No " + type.getSimpleName() + " with id " + id));
    }

    public Optional<T> loadOneByIdOpt(DSConf dsConf, Object id) {
        Node root = plan();
        String sql = selectSql(root, from(root)) + generatedJoins(root) + " where " + root.alias + "."
                + EntityMeta.quote(root.meta.singleId().name) + " = :nnId" + orderById(root);
        return single(query(dsConf, root, sql, Map.of("nnId", id)));
    }

    // ---------------------------------------------------------------- writing

    /**
     * Saves the entity and, through the declared joins, its associated objects: a ToOnePrim child before
     * the parent (then the parent's key field is set), ToOne/ToMany children after it (their key field is
     * set from the parent first). A null association is skipped.
     */
    public void save(DSConf dsConf, T entity) {
        write(() -> {
            saveTree(dsConf, entity, EntityMeta.of(type), joins, true);
            return null;
        });
    }

    /**
     * Throws NoRecordException when no row was deleted.
     */
    public void deleteOneById(DSConf dsConf, Object id) {
        EntityMeta meta = EntityMeta.of(type);
        String sql = "delete from " + EntityMeta.quote(meta.getTable()) + " where "
                + EntityMeta.quote(meta.singleId().name) + " = :nnId";
        int count = write(() -> dsConf.getJdbc().update(sql, Map.of("nnId", id)));
        if (count == 0) {
            throw new NoRecordException("No " + type.getSimpleName() + " with id " + id);
        }
    }

    /**
     * Keys are Java field names; deleting nothing is no error.
     */
    public void deleteManyByFields(DSConf dsConf, Map<String, ?> fieldValues) {
        EntityMeta meta = EntityMeta.of(type);
        Map<String, Object> params = new HashMap<>();
        String sql = "delete from " + EntityMeta.quote(meta.getTable()) + whereFields(meta, "", fieldValues, params);
        write(() -> dsConf.getJdbc().update(sql, params));
    }

    // ---------------------------------------------------------------- plan and SQL

    /**
     * A table in the query: the root or a join, with the parent field it fills.
     */
    private static final class Node {
        final EntityMeta meta;
        final String alias;
        final Node parent;
        final Join<?> join;
        final Field field;
        final List<Node> children = new ArrayList<>();
        int firstCol;

        Node(EntityMeta meta, String alias, Node parent, Join<?> join, Field field) {
            this.meta = meta;
            this.alias = alias;
            this.parent = parent;
            this.join = join;
            this.field = field;
        }
    }

    private Node plan() {
        EntityMeta meta = EntityMeta.of(type);
        Node root = new Node(meta, alias != null ? alias : meta.getTable(), null, null, null);
        int[] counter = {0};
        addJoins(root, joins, counter);
        int[] col = {1};
        assignColumns(root, col);
        return root;
    }

    private static void addJoins(Node parent, List<Join<?>> joins, int[] counter) {
        for (Join<?> join : joins) {
            Field field = parent.meta.assocField(join.type, join.isMany());
            String alias = join.alias != null ? join.alias : "j" + (++counter[0]);
            Node node = new Node(EntityMeta.of(join.type), alias, parent, join, field);
            parent.children.add(node);
            addJoins(node, join.joins, counter);
        }
    }

    private static void assignColumns(Node node, int[] col) {
        node.firstCol = col[0];
        col[0] += node.meta.columns().size();
        node.children.forEach(c -> assignColumns(c, col));
    }

    private static String from(Node root) {
        return EntityMeta.quote(root.meta.getTable()) + " " + root.alias;
    }

    private static String selectSql(Node root, String from) {
        StringJoiner cols = new StringJoiner(", ");
        addColumns(root, cols);
        return "select " + cols + " from " + from;
    }

    private static void addColumns(Node node, StringJoiner cols) {
        node.meta.columns().forEach(c -> cols.add(node.alias + "." + EntityMeta.quote(c.name)));
        node.children.forEach(c -> addColumns(c, cols));
    }

    private static String generatedJoins(Node node) {
        StringBuilder sb = new StringBuilder();
        for (Node child : node.children) {
            Fk fk = Fk.of(node.meta, child.field);
            String parentCol = fk.parentField != null ? node.meta.columnOf(fk.parentField) : node.meta.singleId().name;
            String childCol = fk.childField != null ? child.meta.columnOf(fk.childField) : child.meta.singleId().name;
            sb.append(" left join ").append(EntityMeta.quote(child.meta.getTable())).append(' ').append(child.alias)
                    .append(" on ").append(node.alias).append('.').append(EntityMeta.quote(parentCol))
                    .append(" = ").append(child.alias).append('.').append(EntityMeta.quote(childCol));
            sb.append(generatedJoins(child));
        }
        return sb.toString();
    }

    private static String orderById(Node root) {
        StringJoiner order = new StringJoiner(", ", " order by ", "");
        order.setEmptyValue("");
        root.meta.ids().forEach(c -> order.add(root.alias + "." + EntityMeta.quote(c.name)));
        return order.toString();
    }

    private static String whereFields(EntityMeta meta, String prefix, Map<String, ?> fieldValues,
                                      Map<String, Object> params) {
        StringJoiner where = new StringJoiner(" and ", " where ", "");
        where.setEmptyValue("");
        for (Map.Entry<String, ?> e : fieldValues.entrySet()) {
            String column = prefix + EntityMeta.quote(meta.columnOf(e.getKey()));
            if (e.getValue() == null) {
                where.add(column + " is null");
            } else {
                String name = "nnF" + params.size();
                params.put(name, EntityMeta.toDb(e.getValue()));
                where.add(column + " = :" + name);
            }
        }
        return where.toString();
    }

    // ---------------------------------------------------------------- row folding

    @SuppressWarnings("unchecked")
    private List<T> query(DSConf dsConf, Node root, String sql, Map<String, ?> params) {
        Map<Object, T> roots = new LinkedHashMap<>();
        Map<Node, Map<Object, Map<Object, Object>>> seen = new HashMap<>();
        read(() -> {
            dsConf.getJdbc().query(sql, params, (RowCallbackHandler) rs -> {
                Object key = root.meta.readKey(rs, root.firstCol);
                T obj = roots.get(key);
                if (obj == null) {
                    obj = (T) newObject(root, rs);
                    roots.put(key, obj);
                }
                fillChildren(rs, root, obj, seen);
            });
            return null;
        });
        return new ArrayList<>(roots.values());
    }

    private static Object newObject(Node node, ResultSet rs) throws SQLException {
        Object obj = node.meta.readEntity(rs, node.firstCol);
        for (Node child : node.children) {
            if (child.join.isMany() && EntityMeta.get(obj, child.field) == null) {
                EntityMeta.set(obj, child.field, child.field.getType().isAssignableFrom(ArrayList.class)
                        ? new ArrayList<>() : new LinkedHashSet<>());
            }
        }
        return obj;
    }

    @SuppressWarnings("unchecked")
    private static void fillChildren(ResultSet rs, Node node, Object parent,
                                     Map<Node, Map<Object, Map<Object, Object>>> seen) throws SQLException {
        for (Node child : node.children) {
            Object key = child.meta.readKey(rs, child.firstCol);
            if (key == null) {
                continue;
            }
            Map<Object, Object> known = seen.computeIfAbsent(child, n -> new IdentityHashMap<>())
                    .computeIfAbsent(parent, p -> new HashMap<>());
            Object obj = known.get(key);
            if (obj == null) {
                obj = newObject(child, rs);
                known.put(key, obj);
                if (child.join.isMany()) {
                    ((Collection<Object>) EntityMeta.get(parent, child.field)).add(obj);
                } else {
                    EntityMeta.set(parent, child.field, obj);
                }
            }
            fillChildren(rs, child, obj, seen);
        }
    }

    private Optional<T> single(List<T> list) {
        if (list.size() > 1) {
            throw new IncorrectResultSizeDataAccessException(1, list.size());
        }
        return list.stream().findFirst();
    }

    // ---------------------------------------------------------------- save internals

    /**
     * The key columns of an association, from its {@link Assoc}: here = the key lives in the parent table.
     * A null field name means the id of that side.
     */
    private static final class Fk {
        final boolean here;
        final String parentField;
        final String childField;

        private Fk(boolean here, String parentField, String childField) {
            this.here = here;
            this.parentField = parentField;
            this.childField = childField;
        }

        static Fk of(EntityMeta parent, Field field) {
            Assoc assoc = field.getAnnotation(Assoc.class);
            if (assoc != null && !assoc.fkHere().isEmpty()) {
                String[] p = assoc.fkHere().split("=");
                return new Fk(true, p[0].trim(), p.length > 1 ? p[1].trim() : null);
            }
            if (assoc != null && !assoc.fkThere().isEmpty()) {
                String[] p = assoc.fkThere().split("=");
                return new Fk(false, p.length > 1 ? p[1].trim() : null, p[0].trim());
            }
            if (assoc != null && !assoc.value().isEmpty()) {
                return new Fk(false, assoc.value().trim(), assoc.value().trim());
            }
            throw new IllegalStateException("Field " + field.getName() + " of " + parent.getType().getName()
                    + " has no @Assoc key");
        }
    }

    private void saveTree(DSConf dsConf, Object obj, EntityMeta meta, List<Join<?>> joins, boolean root) {
        List<Runnable> after = new ArrayList<>();
        for (Join<?> join : joins) {
            Field field = meta.assocField(join.type, join.isMany());
            Object value = EntityMeta.get(obj, field);
            Fk fk = Fk.of(meta, field);
            EntityMeta childMeta = EntityMeta.of(join.type);
            if (fk.here) {
                if (value != null) {
                    saveTree(dsConf, value, childMeta, join.joins, false);
                    Field childField = fk.childField != null ? childMeta.col(fk.childField).field : childMeta.singleId().field;
                    EntityMeta.set(obj, meta.col(fk.parentField).field, EntityMeta.get(value, childField));
                }
            } else {
                after.add(() -> saveChildren(dsConf, obj, meta, join, value, fk, childMeta));
            }
        }
        saveRow(dsConf, obj, meta, root);
        after.forEach(Runnable::run);
    }

    private void saveChildren(DSConf dsConf, Object parent, EntityMeta meta, Join<?> join, Object value, Fk fk,
                              EntityMeta childMeta) {
        if (value == null) {
            return;
        }
        Object parentKey = EntityMeta.get(parent, fk.parentField != null ? meta.col(fk.parentField).field
                : meta.singleId().field);
        Field childFk = childMeta.col(fk.childField).field;
        Collection<?> children = value instanceof Collection ? (Collection<?>) value : List.of(value);
        List<Object> savedIds = new ArrayList<>();
        for (Object child : children) {
            EntityMeta.set(child, childFk, parentKey);
            saveTree(dsConf, child, childMeta, join.joins, false);
            savedIds.add(EntityMeta.get(child, childMeta.singleId().field));
        }
        if (join.deleteOrphan) {
            Map<String, Object> params = new HashMap<>();
            params.put("nnParent", parentKey);
            String sql = "delete from " + EntityMeta.quote(childMeta.getTable()) + " where "
                    + EntityMeta.quote(childMeta.col(fk.childField).name) + " = :nnParent";
            if (!savedIds.isEmpty()) {
                sql += " and " + EntityMeta.quote(childMeta.singleId().name) + " not in (:nnKept)";
                params.put("nnKept", savedIds);
            }
            dsConf.getJdbc().update(sql, params);
        }
    }

    private void saveRow(DSConf dsConf, Object obj, EntityMeta meta, boolean root) {
        List<Col> ids = meta.ids();
        boolean identity = meta.idType() == IdType.IDENTITY;
        if (ids.isEmpty() || (identity && EntityMeta.get(obj, ids.get(0).field) == null)) {
            insert(dsConf, obj, meta, root);
            return;
        }
        Map<String, Object> params = new HashMap<>();
        StringJoiner where = new StringJoiner(" and ", " where ", "");
        for (Col id : ids) {
            where.add(EntityMeta.quote(id.name) + " = :nnK" + id.pos);
            params.put("nnK" + id.pos, EntityMeta.dbValue(obj, id));
        }
        StringJoiner set = new StringJoiner(", ");
        for (Col c : meta.columns()) {
            Object v = EntityMeta.dbValue(obj, c);
            if (ids.contains(c) || (v == null && nonUpdatableNulls)) {
                continue;
            }
            set.add(EntityMeta.quote(c.name) + " = :nnV" + c.pos);
            params.put("nnV" + c.pos, v);
        }
        String table = EntityMeta.quote(meta.getTable());
        int count;
        if (set.length() > 0) {
            count = dsConf.getJdbc().update("update " + table + " set " + set + where, params);
        } else {
            Long found = dsConf.getJdbc().queryForObject("select count(*) from " + table + where, params, Long.class);
            count = found == null ? 0 : found.intValue();
        }
        if (count == 0) {
            insert(dsConf, obj, meta, root);
        }
    }

    /**
     * Inserts the row and copies every returned column back, so generated ids and defaults become visible.
     */
    private void insert(DSConf dsConf, Object obj, EntityMeta meta, boolean root) {
        boolean identity = meta.idType() == IdType.IDENTITY;
        StringJoiner cols = new StringJoiner(", ");
        StringJoiner values = new StringJoiner(", ");
        Map<String, Object> params = new HashMap<>();
        for (Col c : meta.columns()) {
            Object v = EntityMeta.dbValue(obj, c);
            if ((identity && meta.ids().contains(c) && v == null) || (v == null && nonInsertableNulls)
                    || (root && nonInsertableFields.contains(c.field.getName()))) {
                continue;
            }
            cols.add(EntityMeta.quote(c.name));
            values.add(":nnV" + c.pos);
            params.put("nnV" + c.pos, v);
        }
        String sql = "insert into " + EntityMeta.quote(meta.getTable())
                + (params.isEmpty() ? " default values" : " (" + cols + ") values (" + values + ")") + " returning *";
        dsConf.getJdbc().query(sql, params, (RowCallbackHandler) rs -> copyBack(rs, obj, meta));
    }

    private static void copyBack(ResultSet rs, Object obj, EntityMeta meta) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            Col c = meta.find(md.getColumnLabel(i));
            if (c != null) {
                EntityMeta.set(obj, c.field, EntityMeta.read(rs, i, c.field));
            }
        }
    }

    // ---------------------------------------------------------------- exceptions

    /**
     * Reads: concurrency failures (serialization, deadlock, lock not available) become SaveException, so
     * the callers' retries apply.
     */
    private static <R> R read(Supplier<R> action) {
        try {
            return action.get();
        } catch (ConcurrencyFailureException e) {
            throw new SaveException(e.getMessage(), e);
        }
    }

    /**
     * Writes: every database failure becomes SaveException.
     */
    private static <R> R write(Supplier<R> action) {
        try {
            return action.get();
        } catch (DataAccessException e) {
            throw new SaveException(e.getMessage(), e);
        }
    }
}
