// Stand-in for the maker's absent ORM library (nnmapper), written from its callers in this project.
package cz.nn.nnmapper;

import java.util.HashMap;
import java.util.Map;

/**
 * SQL appended after the relation's FROM clause, with its named parameters.
 */
public class SimpleQuery {

    protected String sql;
    protected final Map<String, Object> params = new HashMap<>();

    public SimpleQuery(String sql, Map<String, ?> params) {
        this.sql = sql;
        if (params != null) {
            this.params.putAll(params);
        }
    }

    public String getSql() {
        return sql;
    }

    public Map<String, Object> getParams() {
        return params;
    }
}
