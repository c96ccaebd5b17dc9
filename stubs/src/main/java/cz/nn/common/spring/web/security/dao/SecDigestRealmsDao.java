// Stand-in for the maker's absent common library, written from its callers in this project.
package cz.nn.common.spring.web.security.dao;

import cz.nn.common.spring.web.security.model.sub.SecDigestRealms;

import java.util.List;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Reads sec_digest_realms.
 */
@Repository
public class SecDigestRealmsDao {

    private final NamedParameterJdbcTemplate jdbc;

    public SecDigestRealmsDao(NamedParameterJdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    /**
     * The realm with this name (the lowest id if several), or null.
     */
    public SecDigestRealms getByName(String name) {
        List<SecDigestRealms> realms = jdbc.query("select id, realm from sec_digest_realms where realm = :realm order by id",
                new MapSqlParameterSource("realm", name), (rs, i) -> {
                    SecDigestRealms realm = new SecDigestRealms();
                    realm.setId(rs.getInt("id"));
                    realm.setRealm(rs.getString("realm"));
                    return realm;
                });
        return realms.isEmpty() ? null : realms.get(0);
    }
}
