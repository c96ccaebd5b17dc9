/*
 * Mutable holder, with Lombok-generated accessors, for a target's kind, table id and optional
 * zone, site and sink entities; the string constants give the names of the target kinds.
 */
package com.dortedex.aam.admin.operationalapi.targets;

import com.dortedex.aam.admin.db.model.sub.AamDevSink;
import com.dortedex.aam.admin.db.model.sub.AamSite;
import com.dortedex.aam.admin.db.model.sub.AamZone;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Target {
    public static final String typePhysicalZone = "physicalZone";
    public static final String typeDestination = "destination";
    public static final String typeSite = "site";
    public static final String typeDevice = "device";
    public static final String typeOutputStream = "outputStream";

    TargetType type;
    Integer tableId;
    AamZone zone;
    AamSite site;
    AamDevSink sink;
}
