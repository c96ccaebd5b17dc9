/*
 * Public API model of a physical zone that records which properties were set. Every hand-written
 * setter adds its field to dirtyFields before storing the value. Jackson calls a setter only for
 * properties present in the body, so after binding, isDirtyField tells a property sent as null
 * apart from one that was never sent. One instance belongs to one request, since the set isn't
 * synchronised.
 */
package com.dortedex.aam.admin.api.json;

import com.fasterxml.jackson.annotation.JsonIgnore;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.EnumSet;
import java.util.Set;

import lombok.Getter;

/**
 * Public API physical zone. IDs are strings; each setter marks its field dirty, so an explicit
 * null differs from an absent value.
 */
@Getter
public class PhysZoneJson {

    /**
     * Constant names match the property names exactly, so each setter marks the constant for its
     * own field.
     */
    public enum Fields {
        id, name, type, parentZoneId, muted, multicast, sinkStats, sinkIds, contentZoneIds
    }

    /**
     * Excluded from JSON so the tracking never leaks into responses; EnumSet keeps membership
     * checks cheap.
     */
    @JsonIgnore
    private final EnumSet<Fields> dirtyFields = EnumSet.noneOf(Fields.class);

    /**
     * For example, the body {"name": null} leaves name null but marks it dirty, while the body {}
     * marks nothing.
     */
    @JsonIgnore
    public boolean isDirtyField(Fields field) {
        return dirtyFields.contains(field);
    }

    @Schema(example = "23", description = "ID of the zone")
    private String id;

    @Schema(example = "Physical zone 23", description = "Name of the zone")
    private String name;

    @Schema(example = "PHYSICAL", description = "Type of the zone")
    private NetspkEAamZoneType type;

    @Schema(example = "1", description = "ID of the physical zone parent")
    private String parentZoneId;

    @Schema(example = "false", description = "Whether the zone is muted; null means default")
    private Boolean muted;

    @Schema(example = "false", description = "Whether the zone is multicast; null means default")
    private Boolean multicast;

    @Schema(example = "false", description = "Whether sink statistics are enabled; null means default")
    private Boolean sinkStats;

    @Schema(example = "[\"46\", \"47\"]", description = "IDs of sinks assigned to the zone")
    private Set<String> sinkIds;

    @Schema(example = "[\"1023\"]", description = "IDs of content zones")
    private Set<String> contentZoneIds;

    /**
     * Lombok makes getters only; each setter is written out so that it marks the field. Setting a
     * field twice is harmless, since the set keeps one entry.
     */
    public void setId(String id) {
        dirtyFields.add(Fields.id);
        this.id = id;
    }

    public void setName(String name) {
        dirtyFields.add(Fields.name);
        this.name = name;
    }

    public void setType(NetspkEAamZoneType type) {
        dirtyFields.add(Fields.type);
        this.type = type;
    }

    public void setParentZoneId(String parentZoneId) {
        dirtyFields.add(Fields.parentZoneId);
        this.parentZoneId = parentZoneId;
    }

    public void setMuted(Boolean muted) {
        dirtyFields.add(Fields.muted);
        this.muted = muted;
    }

    public void setMulticast(Boolean multicast) {
        dirtyFields.add(Fields.multicast);
        this.multicast = multicast;
    }

    public void setSinkStats(Boolean sinkStats) {
        dirtyFields.add(Fields.sinkStats);
        this.sinkStats = sinkStats;
    }

    public void setSinkIds(Set<String> sinkIds) {
        dirtyFields.add(Fields.sinkIds);
        this.sinkIds = sinkIds;
    }

    public void setContentZoneIds(Set<String> contentZoneIds) {
        dirtyFields.add(Fields.contentZoneIds);
        this.contentZoneIds = contentZoneIds;
    }
}
