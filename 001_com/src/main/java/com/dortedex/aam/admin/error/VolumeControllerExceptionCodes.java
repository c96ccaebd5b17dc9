/*
 * Error codes for volume controllers: an accessory already assigned, a mute change while mute is
 * disabled, a device without exactly one sink, and a missing volume control.
 */
package com.dortedex.aam.admin.error;

import cz.nn.common.spring.web.error.ExceptionCodes;

/**
 * Errors of volume controllers. Placeholders are positional.
 */
public enum VolumeControllerExceptionCodes implements ExceptionCodes {
    /**
     * Arguments in order: the accessory first, then the zone.
     */
    AXIS_AAM_ACCESSORY_ALREADY_ASSIGNED("Accessory [{0}] is already assigned to zone [{1}]."),
    AXIS_AAM_COULD_NOT_CHANGE_MUTE("Mute can not be changed while mute is disabled."),
    AXIS_AAM_ONE_SINK_PER_DEVICE("Device [{0}] must have exactly one sink."),
    AXIS_AAM_VOLUME_CONTROL_NOT_FOUND("Volume control [{0}] not found.");

    private final String message;

    VolumeControllerExceptionCodes(String message) {
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
