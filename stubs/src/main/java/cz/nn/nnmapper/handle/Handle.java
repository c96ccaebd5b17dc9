// Stand-in for the maker's absent ORM library (nnmapper), written from its callers in this project.
package cz.nn.nnmapper.handle;

import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * Scope for a few commands. Transactions stay with Spring, so close() does nothing.
 */
public class Handle implements AutoCloseable {

    private final NamedParameterJdbcTemplate jdbc;

    public Handle(NamedParameterJdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    public NamedParameterJdbcTemplate getJdbc() {
        return jdbc;
    }

    @Override
    public void close() {
        // nothing to release: connections are managed by Spring
    }
}
