/*
 * Lists the columns a device list can be filtered on for having no value.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.device;

/**
 * Device list filter for an unpopulated column.
 */
public enum MissingItem {
    IP_ADDRESS,
    STREAM
}
