// Stand-in for the maker's absent ORM library (nnmapper), written from its callers in this project.
package cz.nn.nnmapper;

import cz.nn.nnmapper.handle.Handle;

import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * The data source the mapper works on. Statements go through Spring's NamedParameterJdbcTemplate, so they
 * join the caller's transaction.
 */
@Component
public class DSConf {

    private final NamedParameterJdbcTemplate jdbc;

    public DSConf(NamedParameterJdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    public NamedParameterJdbcTemplate getJdbc() {
        return jdbc;
    }

    /**
     * A handle for RsCommand and SqlCommandUtil calls; closing it neither commits nor closes anything.
     */
    public Handle createHandle() {
        return new Handle(jdbc);
    }
}
