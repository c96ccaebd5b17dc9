// Stand-in for the maker's absent ORM library (nnmapper), written from its callers in this project.
package cz.nn.nnmapper.pagingsorting;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.EntityMeta;
import cz.nn.nnmapper.Relation;
import cz.nn.nnmapper.SimpleQuery;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;

/**
 * One page of root entities of a relation, sorted and paged in PostgreSQL.
 */
public final class PostgresPageUtil {

    private PostgresPageUtil() {
    }

    /**
     * Sorts by the pageable's properties found in allowedSortColumns (property -> column of rootAlias;
     * other properties are ignored), then by id. The page is cut over distinct root ids, so joined
     * child rows do not shorten it; the total counts distinct roots over the same SQL.
     */
    public static <T> Page<T> selectPagedResult(DSConf dsConf, Relation<T> relation, Pageable pageable,
                                                Map<String, String> allowedSortColumns, String rootAlias,
                                                String appendSql, Map<String, ?> params) {
        EntityMeta meta = EntityMeta.of(relation.getType());
        String id = rootAlias + "." + quote(meta.getIdColumns().get(0));
        StringJoiner order = new StringJoiner(", ", " order by ", "");
        StringJoiner group = new StringJoiner(", ");
        group.add(id);
        for (Sort.Order o : pageable.getSort()) {
            String column = allowedSortColumns.get(o.getProperty());
            if (column != null) {
                String qualified = rootAlias + "." + quote(column);
                order.add(qualified + (o.isAscending() ? " asc" : " desc"));
                group.add(qualified);
            }
        }
        order.add(id);
        if (pageable.isUnpaged()) {
            List<T> all = relation.selectMany(dsConf, new SimpleQuery(appendSql + order, params));
            return new PageImpl<>(all, pageable, all.size());
        }
        long total = relation.selectCount(dsConf, new SimpleQuery(appendSql, params));
        Map<String, Object> pageParams = new HashMap<>(params);
        pageParams.put("nnLimit", pageable.getPageSize());
        pageParams.put("nnOffset", pageable.getOffset());
        String idSql = "select " + id + " from " + quote(meta.getTable()) + " " + rootAlias + " " + appendSql
                + " group by " + group + order + " limit :nnLimit offset :nnOffset";
        List<Object> ids = dsConf.getJdbc().query(idSql, pageParams, (rs, rowNum) -> rs.getObject(1));
        List<T> content = relation.selectManyByRootIds(dsConf, ids, appendSql + order, params);
        return new PageImpl<>(content, pageable, total);
    }

    private static String quote(String identifier) {
        return "\"" + identifier + "\"";
    }
}
