package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.SecRoleMaps;

import java.util.Collection;
import java.util.List;

/**
 * Role assignments (sec_role_maps) of local users and of operating system users and groups.
 */
public interface SecRoleMapsDao {
    List<SecRoleMaps> findByUserId(Integer userId);
    /**
     * Assignments of any of the SIDs (a user's own SID and its groups' SIDs).
     */
    List<SecRoleMaps> findBySids(Collection<String> sids);
}
