/*
 * Holds a category's gain offset and mute flag, and records in an enum set each field whose setter
 * was called, so a reader can tell a field explicitly set to null from one never set.
 */
package com.dortedex.aam.admin.publicapi.site;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.EnumSet;

import lombok.Getter;

/**
 * Public API volume of a source category. Setters mark their field dirty.
 */
@Getter
public class VolumeJson {

    /**
     * Constants match the property names one to one.
     */
    public enum Fields {
        gainOffset,
        muted
    }

    /**
     * Excluded from JSON, so only the two values are serialized.
     */
    @JsonIgnore
    private final EnumSet<Fields> dirtyFields = EnumSet.noneOf(Fields.class);

    @JsonIgnore
    public boolean isDirtyField(Fields field) {
        return dirtyFields.contains(field);
    }

    @Schema(example = "-50", description = "Gain offset in range -96 to 0")
    private Integer gainOffset;

    @Schema(example = "true", description = "Whether the category is muted; null means default")
    private Boolean muted;

    /**
     * Marks the field dirty even when the value is null.
     */
    public void setGainOffset(Integer gainOffset) {
        dirtyFields.add(Fields.gainOffset);
        this.gainOffset = gainOffset;
    }

    public void setMuted(Boolean muted) {
        dirtyFields.add(Fields.muted);
        this.muted = muted;
    }
}
