/*
 * Holds one zone as a JSON body for the admin API, carrying both the editable settings and
 * read-only related zones, sinks and devices. Lombok generates the getters and the
 * equals/hashCode, and each hand-written setter records its field in a shared EnumSet before
 * assigning it. Because Jackson fills properties through these setters, the set ends up listing
 * the properties present in the parsed input, including ones given as null. Code that applies a
 * partial update asks isDirtyField for each Fields constant before copying a value.
 */
package com.dortedex.aam.admin.api.json;

import com.dortedex.aam.admin.validation.annotation.ZoneExists;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamDefaultBool;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import javax.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@EqualsAndHashCode
public class ZoneJson {

    /**
     * The schema calls this read-only, yet setId still marks ID as set, so an id sent by a client
     * is recorded like any other property.
     */
    @Schema(description = "ID of the zone (read-only)", example = "23")
    Integer id;

    @Schema(description = "Name of the zone", example = "Physical zone 23")
    @NotNull
    String name;

    @Schema(description = "Type of the zone", example = "PHYSICAL")
    NetspkEAamZoneType type;

    /**
     * Bean validation rejects a null enabled or muted, while sinkStats and hasMulticast, which use
     * the same enum type, may stay null.
     */
    @Schema(description = "Flag, if the zone is enabled", example = "TRUE")
    @NotNull
    NetspkEAamDefaultBool enabled;

    @Schema(description = "Flag, if the zone is muted", example = "FALSE")
    @NotNull
    NetspkEAamDefaultBool muted;

    @Schema(description = "Flag, if sink statistics is enabled", example = "")
    NetspkEAamDefaultBool sinkStats;

    @Schema(description = "IDs of sinks assigned to the zone", example = "[ 46, 47 ]")
    Set<Integer> sinkIds;

    /**
     * Omitted from serialized output when null; fields without this annotation follow the mapper's
     * default inclusion.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    List<DeviceJson> devices;

    @Schema(description = "ID of the physical zone parent", example = "1")
    @ZoneExists(required = false, types = NetspkEAamZoneType.PHYSICAL, rootZonePossible = true)
    Integer parentZoneId;

    @ArraySchema(schema = @Schema(description = "Volume controllers assigned to a physical zone"))
    @JsonInclude(JsonInclude.Include.NON_NULL)
    List<VolumeControlShortJson> volumeControls;

    @Schema(description = "IDs of physical zone children (read-only)", example = "")
    Set<Integer> childZoneIds;


    @Schema(description = "IDs of content zones (read-only)", example = "[ 1023, 1257 ]")
    Set<Integer> contentZoneIds;

    @Schema(description = "Zone parent (read-only, for front end)", example = """
            {
                  "id" : 1,
                  "name" : "Zone 1",
                  "type" : "PHYSICAL"
                }""")
    ZoneShortJson parentZone;

    @Schema(description = "Zone children (read-only, for front end)", example = """
            """)
    List<ZoneShortJson> childZones;

    @Schema(description = "Content zones (read-only, for front end)", example = """
            [ {
                  "id" : 1257,
                  "name" : "Content zone XMas",
                  "type" : "CONTENT"
                }, {
                  "id" : 1023,
                  "name" : "Physical zone Easter",
                  "type" : "CONTENT"
                } ]""")
    List<ZoneShortJson> contentZones;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    List<DeviceJson> childZonesDevicesRec;

    @Schema(description = "Flag, if the zone is multicast (value: TRUE, FALSE or DEFAULT)", example = "")
    NetspkEAamDefaultBool hasMulticast;

    /**
     * The constraint sits on the element type, so validation checks each id in the set on its own
     * rather than the set as a whole.
     */
    @Schema(description = "IDs of the assigned physical zones", example = "")
    Set<@ZoneExists(types = NetspkEAamZoneType.PHYSICAL) Integer> physicalZoneIds;

    @Schema(description = "Assigned physical zones (read-only, for front end)", example = "")
    List<ZoneShortJson> physicalZones;

    @Schema(description = "Physical zone paths of sinks assigned to a content zone (read-only, for front end)", example = "")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    Set<SinkPathJson> sinkPaths;

    @Schema(description = "Sinks assigned to a content zone grouped by physical zone paths", example = "")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    List<DeviceGroupJson> deviceGroups;

    // Tracks which fields were explicitly set, so partial updates can tell "unset" from "null"
    @JsonIgnore
    @EqualsAndHashCode.Exclude
    private final EnumSet<Fields> dirtyFields = EnumSet.noneOf(Fields.class);

    /**
     * Returns true once the matching setter has run, even with null: parsing {"name":null} makes
     * isDirtyField(NAME) true and isDirtyField(MUTED) false.
     */
    @JsonIgnore
    public boolean isDirtyField(Fields field) {
        return dirtyFields.contains(field);
    }

    /**
     * Every setter marks its field and then assigns it; a mark is never removed, so calling a
     * setter twice leaves one entry, and code in this package that assigns a field directly
     * bypasses the marking.
     */
    public void setId(Integer id) {
        dirtyFields.add(Fields.ID);
        this.id = id;
    }

    public void setName(String name) {
        dirtyFields.add(Fields.NAME);
        this.name = name;
    }

    public void setType(NetspkEAamZoneType type) {
        dirtyFields.add(Fields.TYPE);
        this.type = type;
    }

    public void setEnabled(NetspkEAamDefaultBool enabled) {
        dirtyFields.add(Fields.ENABLED);
        this.enabled = enabled;
    }

    public void setMuted(NetspkEAamDefaultBool muted) {
        dirtyFields.add(Fields.MUTED);
        this.muted = muted;
    }

    public void setSinkStats(NetspkEAamDefaultBool sinkStats) {
        dirtyFields.add(Fields.SINK_STATS);
        this.sinkStats = sinkStats;
    }

    public void setSinkIds(Set<Integer> sinkIds) {
        dirtyFields.add(Fields.SINK_IDS);
        this.sinkIds = sinkIds;
    }

    public void setDevices(List<DeviceJson> devices) {
        dirtyFields.add(Fields.DEVICES);
        this.devices = devices;
    }

    /**
     * A parent id of null still counts as set here, which is how a partial update can clear the
     * parent instead of ignoring it.
     */
    public void setParentZoneId(Integer parentZoneId) {
        dirtyFields.add(Fields.PARENT_ZONE_ID);
        this.parentZoneId = parentZoneId;
    }

    public void setChildZoneIds(Set<Integer> childZoneIds) {
        dirtyFields.add(Fields.CHILD_ZONE_IDS);
        this.childZoneIds = childZoneIds;
    }

    public void setContentZoneIds(Set<Integer> contentZoneIds) {
        dirtyFields.add(Fields.CONTENT_ZONE_IDS);
        this.contentZoneIds = contentZoneIds;
    }

    /**
     * Setters for read-only, front-end fields mark them in the same way, so an update consumer
     * must itself decide to ignore them.
     */
    public void setParentZone(ZoneShortJson parentZone) {
        dirtyFields.add(Fields.PARENT_ZONE);
        this.parentZone = parentZone;
    }

    public void setChildZones(List<ZoneShortJson> childZones) {
        dirtyFields.add(Fields.CHILD_ZONES);
        this.childZones = childZones;
    }

    public void setContentZones(List<ZoneShortJson> contentZones) {
        dirtyFields.add(Fields.CONTENT_ZONES);
        this.contentZones = contentZones;
    }

    public void setChildZonesDevicesRec(List<DeviceJson> childZonesDevicesRec) {
        dirtyFields.add(Fields.CHILD_ZONES_DEVICES_REC);
        this.childZonesDevicesRec = childZonesDevicesRec;
    }

    public void setHasMulticast(NetspkEAamDefaultBool hasMulticast) {
        dirtyFields.add(Fields.HAS_MULTICAST);
        this.hasMulticast = hasMulticast;
    }

    /**
     * Marks PHYSICAL_ZONE_IDS whether the set is null, empty or filled; the per-id check on the
     * field only runs when validation is triggered.
     */
    public void setPhysicalZoneIds(Set<Integer> physicalZoneIds) {
        dirtyFields.add(Fields.PHYSICAL_ZONE_IDS);
        this.physicalZoneIds = physicalZoneIds;
    }

    public void setPhysicalZones(List<ZoneShortJson> physicalZones) {
        dirtyFields.add(Fields.PHYSICAL_ZONES);
        this.physicalZones = physicalZones;
    }

    public void setSinkPaths(Set<SinkPathJson> sinkPaths) {
        dirtyFields.add(Fields.SINK_PATHS);
        this.sinkPaths = sinkPaths;
    }

    public void setDeviceGroups(List<DeviceGroupJson> deviceGroups) {
        dirtyFields.add(Fields.DEVICE_GROUPS);
        this.deviceGroups = deviceGroups;
    }

    /**
     * This setter follows the same pattern even though its field is declared earlier; its constant
     * comes last in Fields, and EnumSet order follows the constants.
     */
    public void setVolumeControls(List<VolumeControlShortJson> volumeControls) {
        dirtyFields.add(Fields.VOLUME_CONTROLS);
        this.volumeControls = volumeControls;
    }

    /**
     * Has one constant per setter; a new property needs both a constant and a setter that adds it,
     * or isDirtyField can never report that property.
     */
    public enum Fields {
        ID, NAME, TYPE, ENABLED, MUTED, SINK_STATS, SINK_IDS, DEVICES, PARENT_ZONE_ID, CHILD_ZONE_IDS, CONTENT_ZONE_IDS, PARENT_ZONE, CHILD_ZONES,
        CONTENT_ZONES, CHILD_ZONES_DEVICES_REC, HAS_MULTICAST, PHYSICAL_ZONE_IDS, PHYSICAL_ZONES, SINK_PATHS, DEVICE_GROUPS, VOLUME_CONTROLS,
    }
}
