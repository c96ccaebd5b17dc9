/*
 * Declares reading the application version, alone or as a VersionJson.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.VersionJson;

/**
 * Version of the running server, from the build information.
 */
public interface VersionService {

    String readAppVersion();

    VersionJson getVersion();
}
