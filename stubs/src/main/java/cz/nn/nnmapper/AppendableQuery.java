// Stand-in for the maker's absent ORM library (nnmapper), written from its callers in this project.
package cz.nn.nnmapper;

import java.util.Map;

/**
 * A SimpleQuery that conditions can be added to: the first one starts a WHERE clause unless the SQL has
 * one already, later ones are joined with AND.
 */
public class AppendableQuery extends SimpleQuery {

    private boolean wherePresent;

    public AppendableQuery(String sql) {
        this(sql, Map.of(), false);
    }

    public AppendableQuery(String sql, Map<String, ?> params, boolean whereAlreadyPresent) {
        super(sql, params);
        this.wherePresent = whereAlreadyPresent;
    }

    public AppendableQuery appendCondition(String condition, Map<String, ?> params) {
        sql = sql + (wherePresent ? " and " : " where ") + condition;
        wherePresent = true;
        if (params != null) {
            this.params.putAll(params);
        }
        return this;
    }
}
