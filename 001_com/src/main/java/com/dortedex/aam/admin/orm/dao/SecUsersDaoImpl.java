/*
 * Implements account queries over sec_users aliased su, mostly through one Relation and the
 * injected DSConf; the login checks run as scalar counts through RsCommand. The account kind comes
 * from owner_type: null marks a separate user, the SITE code a site account and the SIP stack user
 * code a SIP client. The API user is found by role name through HAS_API_ROLE, and the speaker
 * account by having no role. An unexpected number of site accounts raises a server error instead
 * of one being picked.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamSite;
import com.dortedex.aam.admin.db.model.sub.SecUsers;
import com.dortedex.aam.admin.error.ServerExceptionCodes;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.ExceptionCodesUtils;
import cz.nn.netspeaker.common.gen.enums.SecEUserOwnerType;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;
import cz.nn.nnmapper.RsCommand;
import cz.nn.nnmapper.pagingsorting.PostgresPageUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

@Component
public class SecUsersDaoImpl implements SecUsersDao {

    /**
     * The role that the site API user holds (GlobalSettingsServiceImpl assigns it by name).
     */
    private static final String API_ROLE = "Mute API";

    /**
     * A correlated subquery on the outer row: any query that appends it must alias sec_users as su
     * and bind :apiRole.
     */
    private static final String HAS_API_ROLE = "exists(select 1 from sec_role_maps srm join sec_roles sr on sr.id = srm.roleid "
            + "where srm.userid = su.id and sr.name = :apiRole)";

    /**
     * Sort keys handed to the paging helper, each with its column name.
     */
    private static final Map<String, String> ALLOWED_SORT_COLUMNS = Map.of("id", "id", "login", "login", "name", "name");

    @Autowired
    private DSConf dsConf;

    /**
     * Null columns are left out of an insert so that their database defaults apply.
     */
    private final Relation<SecUsers> relation = new Relation<>(SecUsers.class).withNonInsertableNulls().withAlias("su");

    @Override
    public Page<SecUsers> getSecUsers(Pageable pageable, String query) {
        Map<String, Object> params = new HashMap<>();
        // Only separate users are listed; site and SIP accounts are never paged here.
        String appendSql = "where su.owner_type is null";
        if (query != null && !query.isEmpty()) {
            // The login must start with the query text; % and _ in it are not wildcards.
            appendSql += " and left(su.login, length(:query)) = :query";
            // For example, the query ad_ matches the login ad_min but not admin, because the
            // comparison is on the exact prefix rather than LIKE.
            params.put("query", query);
        }
        // The query parameter is bound only when it is used, so with no query an empty map goes
        // with the bare owner filter.
        return PostgresPageUtil.selectPagedResult(dsConf, relation, pageable, ALLOWED_SORT_COLUMNS, "su", appendSql, params);
    }

    @Override
    public SecUsers getSecUser(Integer id) {
        return relation.loadOneById(dsConf, id);
    }

    @Override
    public void deleteSecUser(Integer id) {
        relation.deleteOneById(dsConf, id);
    }

    @Override
    public SecUsers getSeparateSecUser(Integer id) {
        return relation.selectOne(dsConf, "where su.id = :id and su.owner_type is null", Map.of("id", id));
    }

    @Override
    public void deleteSeparateSecUser(Integer id) {
        // The result is discarded; the call is made only for its check, and deleteSecUser runs
        // only after the check has returned.
        getSeparateSecUser(id);
        deleteSecUser(id);
    }

    @Override
    public void saveSecUser(SecUsers secUser) {
        relation.save(dsConf, secUser);
    }

    @Override
    public SecUsers getSpeakerSecUser() {
        // Selects the site-owned accounts that have no row in sec_role_maps. The Administrator and
        // API accounts hold roles, so they drop out.
        List<SecUsers> users = relation.selectMany(dsConf,
                "where su.owner_type = :site and not exists(select 1 from sec_role_maps srm where srm.userid = su.id) order by su.id",
                Map.of("site", SecEUserOwnerType.SITE.getCode()));
        if (users.isEmpty()) {
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(
                    ServerExceptionCodes.NO_GLOBAL_SPEAKER_ACCOUNT, HttpStatus.INTERNAL_SERVER_ERROR.value()));
        }
        // Several matches are refused rather than taking the lowest id, so an extra site account
        // without a role shows up as a server error.
        if (users.size() > 1) {
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(
                    ServerExceptionCodes.MULTIPLE_GLOBAL_SPEAKER_ACCOUNTS, HttpStatus.INTERNAL_SERVER_ERROR.value()));
        }
        return users.get(0);
    }

    @Override
    public void updateSpeakerSecUser(SecUsers secUser) {
        relation.save(dsConf, secUser);
    }

    @Override
    public SecUsers getSecUserByUsername(String username) {
        // Restricting to SITE ownership keeps a separate account with the same login out of the
        // match.
        return relation.selectOne(dsConf, "where su.login = :login and su.owner_type = :site",
                Map.of("login", username, "site", SecEUserOwnerType.SITE.getCode()));
    }

    @Override
    public SecUsers getApiSecUserByUsername(String username) {
        // Not restricted by owner type, so any account with this login and the role matches,
        // whatever owns it.
        return relation.selectOne(dsConf, "where su.login = :login and " + HAS_API_ROLE,
                Map.of("login", username, "apiRole", API_ROLE));
    }

    @Override
    public SecUsers getSiteApiSecUser(AamSite aamSite) {
        // Filters by the site's id as well as by owner type, so API users of other sites are not
        // counted.
        List<SecUsers> users = relation.selectMany(dsConf,
                "where su.owner_type = :site and su.owner_id = :siteId and " + HAS_API_ROLE + " order by su.id",
                Map.of("site", SecEUserOwnerType.SITE.getCode(), "siteId", aamSite.getId(), "apiRole", API_ROLE));
        // No match is a normal null result, unlike in getSpeakerSecUser; two or more matches are a
        // server error.
        if (users.size() > 1) {
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(
                    ServerExceptionCodes.MULTIPLE_GLOBAL_SITE_API_ACCOUNTS, HttpStatus.INTERNAL_SERVER_ERROR.value()));
        }
        return users.isEmpty() ? null : users.get(0);
    }

    @Override
    public boolean checkLoginExists(String login) {
        // is distinct from also counts rows whose owner_type is null, which <> would skip. A
        // separate user bob makes this true; a SIP client bob alone does not.
        Long count = RsCommand.selectOneScalar(dsConf, Long.class,
                "select count(*) from sec_users where login = :login and owner_type is distinct from :sip",
                Map.of("login", login, "sip", SecEUserOwnerType.SIP_STACK_USER.getCode()));
        return count > 0;
    }

    @Override
    public boolean checkSipLoginExists(String login, Integer excludedUserId) {
        // A HashMap is used because Map.of rejects the possibly null excludedUserId.
        Map<String, Object> params = new HashMap<>();
        params.put("login", login);
        params.put("sip", SecEUserOwnerType.SIP_STACK_USER.getCode());
        params.put("excluded", excludedUserId);
        // The cast types the parameter. With null, is distinct from holds for every row, so no
        // account is excluded.
        Long count = RsCommand.selectOneScalar(dsConf, Long.class,
                "select count(*) from sec_users where login = :login and owner_type = :sip "
                        + "and id is distinct from cast(:excluded as integer)", params);
        return count > 0;
    }

    @Override
    public List<SecUsers> getSecUsersByOwnerType(int ownerType) {
        // Separate users have a null owner_type and never match.
        return relation.selectMany(dsConf, "where su.owner_type = :ownerType order by su.id",
                Map.of("ownerType", ownerType));
    }
}
