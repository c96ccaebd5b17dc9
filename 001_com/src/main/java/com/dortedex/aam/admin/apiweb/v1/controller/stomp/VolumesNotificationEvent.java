/*
 * Notification event naming an object by id and property type, with site and zone volume payloads,
 * all read and written through Lombok getters and setters.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.stomp;

import com.dortedex.aam.admin.api.json.SiteVolumesJson;
import com.dortedex.aam.admin.api.json.ZoneVolumesJson;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamPropType;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class VolumesNotificationEvent extends BasicNotificationEvent {
    /**
     * Fields have no access modifier, so outside this package they are reached only through the
     * generated accessors.
     */
    Integer objectId;
    NetspkEAamPropType objectType;
    SiteVolumesJson siteVolumes;
    ZoneVolumesJson zoneVolumes;
}
