/*
 * Holds the four-character id prefix for each kind of API target.
 */
package com.dortedex.aam.admin.operationalapi.targets;

/**
 * Kind of a target. A target id is the 4-character prefix followed by the table id, for example
 * "zon_1256".
 */
public enum TargetType {
    ZONE("zon_"),
    SITE("sit_"),
    DEVICE("dev_"),
    DEVICE_SOURCE("dsc_");

    /**
     * Each prefix is exactly four characters and ends with an underscore.
     */
    private final String prefix;

    TargetType(String prefix) {
        this.prefix = prefix;
    }

    /**
     * Gives only the prefix; callers append the table id themselves, as VolumeControllersUtil
     * does.
     */
    public String getPrefix() {
        return prefix;
    }
}
