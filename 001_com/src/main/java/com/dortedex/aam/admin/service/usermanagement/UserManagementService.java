/*
 * Reads the users and groups of the local host or of its domain: list methods take a domain flag,
 * the set variants turn short forms into full records, and single lookups take a name and a domain
 * flag.
 */
package com.dortedex.aam.admin.service.usermanagement;

import com.dortedex.aam.admin.api.json.GroupJson;
import com.dortedex.aam.admin.api.json.GroupShortJson;
import com.dortedex.aam.admin.api.json.UserJson;
import com.dortedex.aam.admin.api.json.UserShortJson;

import java.util.List;
import java.util.Set;

/**
 * Users and groups of the host and of its domain.
 */
public interface UserManagementService {

    List<UserShortJson> getUsers(boolean domain);

    List<GroupShortJson> getGroups(boolean domain);

    List<UserJson> getUsers(Set<UserShortJson> jsonSet);

    List<GroupJson> getGroups(Set<GroupShortJson> jsonSet);

    String getDomainName();

    String getHostName();

    GroupJson getGroup(String name, Boolean domain);

    UserJson getUser(String username, Boolean domain);
}
