/*
 * Lists the status values a device list can be filtered by. MANAGED acts as a group covering every
 * status except UNMANAGED.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.device;

/**
 * Device list filter by status: the values DeviceJson documents, where MANAGED means every status
 * but UNMANAGED.
 */
public enum SpkStatusFilter {
    UNMANAGED,
    OFFLINE,
    NO_LICENCE,
    FACTORY_DEFAULTS,
    UNAUTHORIZED,
    SYNCHRONIZED,
    STREAMING,
    MANAGED
}
