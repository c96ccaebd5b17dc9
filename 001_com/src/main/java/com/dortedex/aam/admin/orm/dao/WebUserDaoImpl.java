/*
 * Implements web user queries over sec_users (alias su) and sec_roles (alias r) with hand-written
 * SQL fragments. A web user is a user of the site owner type with at least one role other than the
 * API role. IS_WEB_USER encodes that test and needs the site and apiRole parameters that
 * webUserParams supplies, so every query that uses it starts from that map. Role changes go
 * straight to sec_role_maps through RsCommand, and permissions are read by plain JDBC and mapped
 * onto the enum.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.SecUsers;

import cz.nn.common.spring.web.security.model.sub.SecRoles;
import cz.nn.netspeaker.common.gen.enums.SecEPermission;
import cz.nn.netspeaker.common.gen.enums.SecEUserOwnerType;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;
import cz.nn.nnmapper.RsCommand;
import cz.nn.nnmapper.exception.NoRecordException;
import cz.nn.nnmapper.pagingsorting.PostgresPageUtil;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Component;

@Component
public class WebUserDaoImpl implements WebUserDao {

    /**
     * The role of the site API user, which is not a web user.
     */
    private static final String API_ROLE = "Mute API";

    /**
     * The subquery is correlated on su.id, so it only works inside a query over sec_users aliased
     * su. A user with no role, or whose only role is the API role, fails the exists test.
     */
    private static final String IS_WEB_USER = "su.owner_type = :site and exists(select 1 from sec_role_maps srm "
            + "join sec_roles sr on sr.id = srm.roleid where srm.userid = su.id and sr.name <> :apiRole)";

    /**
     * Sort property names mapped to column names, handed to the paging utility together with the
     * su alias.
     */
    private static final Map<String, String> ALLOWED_SORT_COLUMNS = Map.of(
            "id", "id", "login", "login", "name", "name", "email", "email", "language", "language");

    private final DSConf dsConf;

    private final Relation<SecUsers> userRelation = new Relation<>(SecUsers.class).withAlias("su");

    private final Relation<SecRoles> roleRelation = new Relation<>(SecRoles.class).withAlias("r");

    public WebUserDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public Page<SecUsers> getWebUsers(Pageable pageable, String query, Integer roleId) {
        // Uses a mutable map because the optional filters below add their own parameters to it.
        Map<String, Object> params = webUserParams();
        // Every search starts with the web user test, and the optional filters are ANDed after it.
        StringBuilder appendSql = new StringBuilder("where ").append(IS_WEB_USER);
        if (query != null && !query.isEmpty()) {
            // % and _ in the query are matched literally
            appendSql.append(" and (su.login ilike :pattern or su.name ilike :pattern)");
            // The backslash is escaped first so the escapes added for % and _ are not doubled.
            // E.g. the query a_b becomes the pattern %a\_b%.
            params.put("pattern", "%" + query.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%");
        }
        if (roleId != null) {
            // Uses exists instead of a join, so a user is listed once however the role is mapped.
            appendSql.append(" and exists(select 1 from sec_role_maps m where m.userid = su.id and m.roleid = :roleId)");
            params.put("roleId", roleId);
        }
        // The paging utility builds the ordered page from this where clause and these parameters.
        return PostgresPageUtil.selectPagedResult(dsConf, userRelation, pageable, ALLOWED_SORT_COLUMNS, "su", appendSql.toString(), params);
    }

    @Override
    public SecUsers getWebUser(Integer userId) {
        // The web user parameters are needed because the where clause includes IS_WEB_USER. A user
        // that exists but is not a web user is reported as missing.
        Map<String, Object> params = webUserParams();
        params.put("userId", userId);
        return userRelation.selectOneOpt(dsConf, "where su.id = :userId and " + IS_WEB_USER, params)
                .orElseThrow(() -> new NoRecordException("No web user with id " + userId));
    }

    @Override
    public SecRoles getRole(Integer roleId) {
        // No web user test here: any role row can be loaded by its id.
        return roleRelation.selectOneOpt(dsConf, "where r.id = :roleId", Map.of("roleId", roleId))
                .orElseThrow(() -> new NoRecordException("No role with id " + roleId));
    }

    @Override
    public List<SecRoles> getRolesOfUser(Integer userId) {
        // The exists test yields each role once, even when it is mapped twice, ordered by role id.
        return roleRelation.selectMany(dsConf, "where exists(select 1 from sec_role_maps m where m.roleid = r.id and m.userid = :userId) "
                + "order by r.id", Map.of("userId", userId));
    }

    @Override
    public List<SecRoles> getDefaultRoles() {
        // Passes an empty map because the filter has no parameters; isdefault is read as a boolean
        // column.
        return roleRelation.selectMany(dsConf, "where r.isdefault order by r.id", Map.of());
    }

    /**
     * Names that are no SecEPermission are skipped.
     */
    @Override
    public Set<SecEPermission> getPermissionsOfUser(Integer userId) {
        // distinct collapses a permission granted by several of the user's roles into one name.
        List<String> names = dsConf.getJdbc().queryForList(
                "select distinct p.permission from sec_role_maps m join sec_role_permissions p on p.roleid = m.roleid "
                        + "where m.userid = :userId", Map.of("userId", userId), String.class);
        // The EnumSet ignores duplicates, and a user without roles gets an empty set.
        Set<SecEPermission> permissions = EnumSet.noneOf(SecEPermission.class);
        for (String name : names) {
            // Scans the constants instead of calling valueOf, so a stored name with no matching
            // constant is dropped rather than throwing IllegalArgumentException.
            Arrays.stream(SecEPermission.values()).filter(permission -> permission.name().equals(name)).forEach(permissions::add);
        }
        return permissions;
    }

    @Override
    public void assignRole(Integer userId, Integer roleId) {
        // The insert selects its values only when no mapping exists, so a repeated call inserts
        // nothing.
        RsCommand.execute(dsConf, "insert into sec_role_maps (userid, roleid) select :userId, :roleId "
                        + "where not exists(select 1 from sec_role_maps where userid = :userId and roleid = :roleId)",
                Map.of("userId", userId, "roleId", roleId));
    }

    @Override
    public void unassignRole(Integer userId, Integer roleId) {
        RsCommand.execute(dsConf, "delete from sec_role_maps where userid = :userId and roleid = :roleId",
                Map.of("userId", userId, "roleId", roleId));
    }

    /**
     * Builds the parameters that every IS_WEB_USER query needs: the site owner type code and the
     * API role name. It returns a new HashMap on each call, so callers can add to it.
     */
    private static Map<String, Object> webUserParams() {
        Map<String, Object> params = new HashMap<>();
        params.put("site", SecEUserOwnerType.SITE.getCode());
        params.put("apiRole", API_ROLE);
        return params;
    }
}
