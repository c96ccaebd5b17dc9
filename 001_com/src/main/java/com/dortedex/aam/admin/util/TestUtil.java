/*
 * Decides from build metadata whether the running build is a snapshot; upper-casing first makes
 * "1.0-Snapshot" count as well as "1.0-SNAPSHOT".
 */
package com.dortedex.aam.admin.util;

import org.springframework.boot.info.BuildProperties;

/**
 * Tells test (development) builds from release builds.
 */
public final class TestUtil {

    private TestUtil() {
    }

    /**
     * A build is a test build when its version is a snapshot (contains "SNAPSHOT"). Without build
     * information it is not.
     */
    public static boolean isTestBuild(BuildProperties buildProperties) {
        return buildProperties != null && buildProperties.getVersion() != null
                && buildProperties.getVersion().toUpperCase().contains("SNAPSHOT");
    }
}
