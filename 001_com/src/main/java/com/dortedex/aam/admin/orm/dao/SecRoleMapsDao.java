package com.dortedex.aam.admin.orm.dao;

/**
 * Role assignments (sec_role_maps) of local users and of operating system users and groups.
 */
public interface SecRoleMapsDao {
}
