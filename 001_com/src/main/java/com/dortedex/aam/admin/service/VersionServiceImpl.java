/*
 * Both methods read the version from the injected BuildProperties, so they always agree;
 * getVersion also adds the build time when there is one.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.VersionJson;

import org.springframework.boot.info.BuildProperties;
import org.springframework.stereotype.Service;

/**
 * Reads META-INF/build-info.properties (spring-boot-maven-plugin build-info). No git information
 * and no database version are recorded, so those fields stay unset.
 */
@Service
public class VersionServiceImpl implements VersionService {

    private final BuildProperties buildProperties;

    public VersionServiceImpl(BuildProperties buildProperties) {
        this.buildProperties = buildProperties;
    }

    @Override
    public String readAppVersion() {
        return buildProperties.getVersion();
    }

    @Override
    public VersionJson getVersion() {
        VersionJson versionJson = new VersionJson();
        versionJson.setAppVersion(buildProperties.getVersion());
        // The build time is optional in the build info; when present it is written as the
        // Instant's ISO-8601 text into the git build time field.
        if (buildProperties.getTime() != null) {
            versionJson.setGitBuildTime(buildProperties.getTime().toString());
        }
        return versionJson;
    }
}
