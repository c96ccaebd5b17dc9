/*
 * Notification event with a sink id, device id, device MAC and status flag, read and written
 * through Lombok getters and setters.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.stomp;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class TestToneEvent extends BasicNotificationEvent {
    Integer sinkId;
    Integer deviceId;
    String deviceMac;
    Boolean status;
}
