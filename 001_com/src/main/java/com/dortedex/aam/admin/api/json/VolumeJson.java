/*
 * Holds a gain offset and a mute state for a volume request. Its two setters record which of them
 * were set, so callers can use isDirtyField to apply only the values the request supplied.
 */
package com.dortedex.aam.admin.api.json;

import com.fasterxml.jackson.annotation.JsonIgnore;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamDefaultBool;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.EnumSet;

import lombok.Getter;

@Getter
public class VolumeJson {

    @Schema(example = "-50", description = "Set the gainOffset value in range -96 to 0 to site.")
    private Integer gainOffset;

    @Schema(example = "TRUE", description = "Return whether category is muted, possible values: DEFAULT, FALSE, TRUE")
    private NetspkEAamDefaultBool muted;

    @JsonIgnore
    private final EnumSet<Fields> dirtyFields = EnumSet.noneOf(Fields.class);

    @JsonIgnore
    public boolean isDirtyField(Fields field) {
        return dirtyFields.contains(field);
    }

    /**
     * Marking before or after the assignment gives the same result, because the set records only
     * the field and not its value.
     */
    public void setGainOffset(Integer gainOffset) {
        dirtyFields.add(Fields.gainOffset);
        this.gainOffset = gainOffset;
    }

    public void setMuted(NetspkEAamDefaultBool muted) {
        dirtyFields.add(Fields.muted);
        this.muted = muted;
    }

    /**
     * Constants are spelled like the JSON property names they track.
     */
    public enum Fields {
        gainOffset,
        muted
    }
}
