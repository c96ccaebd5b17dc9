// Stand-in for the maker's absent common library, written from its callers in this project.
package cz.nn.common.spring.web.security.dao;

import cz.nn.common.spring.web.security.model.sub.SecDigestRealms;
import cz.nn.common.spring.web.security.model.sub.SecUsers;
import cz.nn.common.spring.web.security.model.sub.SecUsersDigestHash;
import cz.nn.netspeaker.common.gen.enums.SecERealmOwnerType;
import cz.nn.netspeaker.common.gen.enums.SecEUserOwnerType;
import cz.nn.nnmapper.exception.SaveException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.dao.DataAccessException;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.stereotype.Repository;

/**
 * SQL over sec_users, sec_users_digest_hash (userid, realmid, hash), sec_digest_realms,
 * sec_roles and sec_role_maps (userid, roleid). Write failures surface as {@link SaveException}.
 */
@Repository
public class UserManageDaoImpl implements UserManageDao {

    private static final String USER_COLUMNS = "id, login, name, bcrypthash, defaultroleid, email, externalid, language, owner_type, owner_id, verified";

    /**
     * Sort properties a page may use, mapped to their columns.
     */
    private static final Map<String, String> SORT_COLUMNS = Map.of(
            "id", "id", "login", "login", "name", "name", "email", "email", "language", "language");

    private static final RowMapper<SecUsers> USER_MAPPER = UserManageDaoImpl::mapUser;

    private static final RowMapper<SecDigestRealms> REALM_MAPPER = (rs, i) -> {
        SecDigestRealms realm = new SecDigestRealms();
        realm.setId(rs.getInt("id"));
        realm.setRealm(rs.getString("realm"));
        return realm;
    };

    private static final RowMapper<SecUsersDigestHash> HASH_MAPPER = (rs, i) -> {
        SecUsersDigestHash hash = new SecUsersDigestHash();
        hash.setUserid(rs.getInt("userid"));
        hash.setRealmid(rs.getInt("realmid"));
        hash.setHash(rs.getString("hash"));
        return hash;
    };

    private final NamedParameterJdbcTemplate jdbc;

    public UserManageDaoImpl(NamedParameterJdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    @Override
    public void saveDigestHash(SecUsersDigestHash hash) {
        MapSqlParameterSource params = new MapSqlParameterSource()
                .addValue("userid", hash.getUserid())
                .addValue("realmid", hash.getRealmid())
                .addValue("hash", hash.getHash());
        try {
            int updated = jdbc.update("update sec_users_digest_hash set hash = :hash where userid = :userid and realmid = :realmid", params);
            if (updated == 0) {
                jdbc.update("insert into sec_users_digest_hash (userid, realmid, hash) values (:userid, :realmid, :hash)", params);
            }
        } catch (DataAccessException e) {
            throw new SaveException("Unable to save digest hash of user " + hash.getUserid(), e);
        }
    }

    @Override
    public Integer getPortForUser(Integer userId) {
        List<Integer> ports = jdbc.queryForList(
                "select ssu.port from sec_users su join sip_stack_users ssu on ssu.id = su.owner_id"
                        + " where su.id = :userId and su.owner_type = :ownerType",
                new MapSqlParameterSource("userId", userId).addValue("ownerType", SecEUserOwnerType.SIP_STACK_USER.getCode()),
                Integer.class);
        return ports.isEmpty() ? null : ports.get(0);
    }

    @Override
    public List<SecDigestRealms> getDigestRealmsForPort(Integer portId) {
        return new ArrayList<>(jdbc.query(
                "select id, realm from sec_digest_realms where owner_type = :ownerType and owner_id = :portId order by id",
                new MapSqlParameterSource("portId", portId).addValue("ownerType", SecERealmOwnerType.SIP_STACK_PORT.getCode()),
                REALM_MAPPER));
    }

    @Override
    public List<SecUsersDigestHash> getDigestHashForUser(Integer userId) {
        return new ArrayList<>(jdbc.query(
                "select userid, realmid, hash from sec_users_digest_hash where userid = :userId order by realmid",
                new MapSqlParameterSource("userId", userId), HASH_MAPPER));
    }

    @Override
    public SecDigestRealms getRealm(Integer realmId) {
        List<SecDigestRealms> realms = jdbc.query("select id, realm from sec_digest_realms where id = :id",
                new MapSqlParameterSource("id", realmId), REALM_MAPPER);
        return realms.isEmpty() ? null : realms.get(0);
    }

    @Override
    public SecUsersDigestHash getDigestHashRecord(Integer userId, Integer realmId) {
        List<SecUsersDigestHash> hashes = jdbc.query(
                "select userid, realmid, hash from sec_users_digest_hash where userid = :userId and realmid = :realmId",
                new MapSqlParameterSource("userId", userId).addValue("realmId", realmId), HASH_MAPPER);
        if (!hashes.isEmpty()) {
            return hashes.get(0);
        }
        SecUsersDigestHash hash = new SecUsersDigestHash();
        hash.setUserid(userId);
        hash.setRealmid(realmId);
        return hash;
    }

    @Override
    public Page<SecUsers> getUsers(Pageable pageable, String login, Integer roleId, int ownerType) {
        MapSqlParameterSource params = new MapSqlParameterSource("ownerType", ownerType);
        StringBuilder where = new StringBuilder(" from sec_users where owner_type = :ownerType");
        if (login != null) {
            where.append(" and login = :login");
            params.addValue("login", login);
        }
        if (roleId != null) {
            where.append(" and exists (select 1 from sec_role_maps rm where rm.userid = sec_users.id and rm.roleid = :roleId)");
            params.addValue("roleId", roleId);
        }
        Long total = jdbc.queryForObject("select count(*)" + where, params, Long.class);
        StringBuilder sql = new StringBuilder("select ").append(USER_COLUMNS).append(where).append(orderBy(pageable.getSort()));
        if (pageable.isPaged()) {
            sql.append(" limit :limit offset :offset");
            params.addValue("limit", pageable.getPageSize()).addValue("offset", pageable.getOffset());
        }
        List<SecUsers> users = jdbc.query(sql.toString(), params, USER_MAPPER);
        return new PageImpl<>(users, pageable, total == null ? 0 : total);
    }

    @Override
    public void updateUser(SecUsers user) {
        MapSqlParameterSource params = new MapSqlParameterSource()
                .addValue("id", user.getId())
                .addValue("login", user.getLogin())
                .addValue("name", user.getName())
                .addValue("bcrypthash", user.getBcrypthash())
                .addValue("defaultroleid", user.getDefaultroleid())
                .addValue("email", user.getEmail())
                .addValue("externalid", user.getExternalid())
                .addValue("language", user.getLanguage())
                .addValue("ownerType", user.getOwnerType())
                .addValue("ownerId", user.getOwnerId())
                .addValue("verified", user.isVerified());
        try {
            if (user.getId() == null) {
                KeyHolder keyHolder = new GeneratedKeyHolder();
                jdbc.update("insert into sec_users (login, name, bcrypthash, defaultroleid, email, externalid, language, owner_type, owner_id, verified)"
                        + " values (:login, :name, :bcrypthash, :defaultroleid, :email, :externalid, :language, :ownerType, :ownerId, :verified)",
                        params, keyHolder, new String[] {"id"});
                user.setId(keyHolder.getKey().intValue());
            } else {
                jdbc.update("update sec_users set login = :login, name = :name, bcrypthash = :bcrypthash, defaultroleid = :defaultroleid,"
                        + " email = :email, externalid = :externalid, language = :language, owner_type = :ownerType,"
                        + " owner_id = :ownerId, verified = :verified where id = :id", params);
            }
        } catch (DataAccessException e) {
            throw new SaveException("Unable to save user " + user.getLogin(), e);
        }
    }

    @Override
    public void updateUser(SecUsers user, Set<String> roleNames) {
        updateUser(user);
        Map<String, Object> params = new HashMap<>();
        params.put("userId", user.getId());
        params.put("names", roleNames);
        try {
            jdbc.update("delete from sec_role_maps where userid = :userId", params);
            if (roleNames != null && !roleNames.isEmpty()) {
                jdbc.update("insert into sec_role_maps (userid, roleid) select :userId, id from sec_roles where name in (:names)", params);
            }
        } catch (DataAccessException e) {
            throw new SaveException("Unable to save roles of user " + user.getLogin(), e);
        }
    }

    /**
     * " order by ..." from the sort properties in {@link #SORT_COLUMNS}; others are ignored.
     */
    private static String orderBy(Sort sort) {
        List<String> orders = new ArrayList<>();
        for (Sort.Order order : sort) {
            String column = SORT_COLUMNS.get(order.getProperty());
            if (column != null) {
                orders.add(column + (order.isAscending() ? " asc" : " desc"));
            }
        }
        orders.add("id asc");
        return " order by " + String.join(", ", orders);
    }

    private static SecUsers mapUser(ResultSet rs, int rowNum) throws SQLException {
        SecUsers user = new SecUsers();
        user.setId(rs.getInt("id"));
        user.setLogin(rs.getString("login"));
        user.setName(rs.getString("name"));
        user.setBcrypthash(rs.getString("bcrypthash"));
        user.setDefaultroleid(rs.getObject("defaultroleid", Integer.class));
        user.setEmail(rs.getString("email"));
        user.setExternalid(rs.getString("externalid"));
        user.setLanguage(rs.getString("language"));
        user.setOwnerType(rs.getObject("owner_type", Integer.class));
        user.setOwnerId(rs.getObject("owner_id", Integer.class));
        user.setVerified(rs.getBoolean("verified"));
        return user;
    }
}
