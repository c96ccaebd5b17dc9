/*
 * Declares web user access: a paged search filtered by text and role, single lookups of a user or
 * a role that throw when missing, the roles of a user or the default roles, the permission set a
 * user's roles grant, and role assignment and removal that both tolerate repeats.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.SecUsers;

import cz.nn.common.spring.web.security.model.sub.SecRoles;
import cz.nn.netspeaker.common.gen.enums.SecEPermission;

import java.util.List;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Web users: site accounts holding a role other than "Mute API" (the admin and the users it
 * creates), their roles (sec_roles, sec_role_maps) and the permissions of those roles
 * (sec_role_permissions).
 */
public interface WebUserDao {
    /**
     * Web users whose login or name contains the query (all when it is null or empty), optionally
     * only those holding the role.
     */
    Page<SecUsers> getWebUsers(Pageable pageable, String query, Integer roleId);

    /**
     * Throws NoRecordException when there is no web user with this id.
     */
    SecUsers getWebUser(Integer userId);

    /**
     * Throws NoRecordException when there is no such role.
     */
    SecRoles getRole(Integer roleId);

    /**
     * Returns every role mapped to the id, without checking that it belongs to a web user; the
     * list is empty when there are none.
     */
    List<SecRoles> getRolesOfUser(Integer userId);

    /**
     * Roles marked as default, given to a new user created without roles.
     */
    List<SecRoles> getDefaultRoles();

    /**
     * Permissions the user's roles give.
     */
    Set<SecEPermission> getPermissionsOfUser(Integer userId);

    /**
     * Gives the role to the user; nothing happens when the user has it already.
     */
    void assignRole(Integer userId, Integer roleId);

    /**
     * Removing a role the user does not hold changes nothing.
     */
    void unassignRole(Integer userId, Integer roleId);
}
