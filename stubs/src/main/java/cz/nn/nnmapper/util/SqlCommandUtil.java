// Stand-in for the maker's absent ORM library (nnmapper), written from its callers in this project.
package cz.nn.nnmapper.util;

import cz.nn.nnmapper.exception.SaveException;
import cz.nn.nnmapper.handle.Handle;

import java.util.Map;

import org.springframework.dao.DataAccessException;

/**
 * DELETE and UPDATE on one table with the caller's clauses and named parameters.
 */
public final class SqlCommandUtil {

    private SqlCommandUtil() {
    }

    /**
     * DELETE FROM table whereSql; whereSql starts with "where".
     */
    public static int deleteWithNamedParams(Handle handle, String table, String whereSql, Map<String, ?> params) {
        return update(handle, "delete from " + table + " " + whereSql, params);
    }

    /**
     * UPDATE table SET setAndWhereSql, e.g. "a=:a where id in (:ids)".
     */
    public static int updateWithNamedParams(Handle handle, String table, String setAndWhereSql, Map<String, ?> params) {
        return update(handle, "update " + table + " set " + setAndWhereSql, params);
    }

    private static int update(Handle handle, String sql, Map<String, ?> params) {
        try {
            return handle.getJdbc().update(sql, params);
        } catch (DataAccessException e) {
            throw new SaveException(e.getMessage(), e);
        }
    }
}
