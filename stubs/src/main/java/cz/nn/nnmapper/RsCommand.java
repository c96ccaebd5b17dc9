// Stand-in for the maker's absent ORM library (nnmapper), written from its callers in this project.
package cz.nn.nnmapper;

import cz.nn.nnmapper.EntityMeta.Col;
import cz.nn.nnmapper.exception.NoRecordException;
import cz.nn.nnmapper.exception.SaveException;
import cz.nn.nnmapper.handle.Handle;

import java.sql.ResultSetMetaData;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.springframework.dao.ConcurrencyFailureException;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.SingleColumnRowMapper;

/**
 * Plain SQL commands with named parameters.
 */
public final class RsCommand {

    private RsCommand() {
    }

    /**
     * INSERT INTO table (keys) VALUES (:keys) RETURNING returnColumns; the keys are column names. Returns
     * the returned columns by name, an empty map when none are asked for.
     */
    public static Map<String, Object> insertAndGetDefaults(Handle handle, String table, Map<String, ?> values,
                                                           List<String> returnColumns) {
        StringJoiner cols = new StringJoiner(", ");
        StringJoiner params = new StringJoiner(", ");
        values.keySet().forEach(k -> {
            cols.add(EntityMeta.quote(k));
            params.add(":" + k);
        });
        String sql = "insert into " + table + (values.isEmpty() ? " default values" : " (" + cols + ") values (" + params + ")");
        try {
            if (returnColumns.isEmpty()) {
                handle.getJdbc().update(sql, values);
                return new HashMap<>();
            }
            sql += " returning " + String.join(", ", returnColumns);
            return handle.getJdbc().query(sql, values, (ResultSetExtractor<Map<String, Object>>) rs -> {
                Map<String, Object> row = new HashMap<>();
                if (rs.next()) {
                    ResultSetMetaData md = rs.getMetaData();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        row.put(md.getColumnLabel(i), rs.getObject(i));
                    }
                }
                return row;
            });
        } catch (DataAccessException e) {
            throw new SaveException(e.getMessage(), e);
        }
    }

    /**
     * The first column of the single row; SQL NULL gives null, no row throws NoRecordException.
     */
    public static <T> T selectOneScalar(DSConf dsConf, Class<T> type, String sql, Map<String, ?> params) {
        List<T> rows = read(() -> dsConf.getJdbc().query(sql, params, new SingleColumnRowMapper<>(type)));
        if (rows.isEmpty()) {
            throw new NoRecordException("No row for: " + sql);
        }
        return rows.get(0);
    }

    public static <T> T selectOneScalar(DSConf dsConf, Class<T> type, String sql) {
        return selectOneScalar(dsConf, type, sql, Map.of());
    }

    /**
     * Maps each row to a new instance of type by column label: the label equals a field name or its
     * snake_case form. Values are converted to the field type; SQL NULL leaves a primitive at 0.
     */
    public static <T> List<T> getManyFlat(DSConf dsConf, Class<T> type, String sql, Map<String, ?> params) {
        EntityMeta meta = EntityMeta.of(type);
        RowMapper<T> mapper = (rs, rowNum) -> {
            T obj = type.cast(meta.newInstance());
            ResultSetMetaData md = rs.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                Col c = meta.find(md.getColumnLabel(i));
                if (c != null) {
                    EntityMeta.set(obj, c.field, EntityMeta.read(rs, i, c.field));
                }
            }
            return obj;
        };
        return read(() -> dsConf.getJdbc().query(sql, params, mapper));
    }

    /**
     * Runs a data-changing statement and returns the affected row count.
     */
    public static int execute(DSConf dsConf, String sql, Map<String, ?> params) {
        try {
            return dsConf.getJdbc().update(sql, params);
        } catch (DataAccessException e) {
            throw new SaveException(e.getMessage(), e);
        }
    }

    private static <R> R read(java.util.function.Supplier<R> action) {
        try {
            return action.get();
        } catch (ConcurrencyFailureException e) {
            throw new SaveException(e.getMessage(), e);
        }
    }
}
