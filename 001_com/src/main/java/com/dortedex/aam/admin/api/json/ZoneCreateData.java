/*
 * Input for creating a zone, with a required name and an optional type, parent zone id and
 * multicast flag. Each setter marks its field in a dirty set, so a caller can tell which
 * properties the JSON actually supplied.
 */
package com.dortedex.aam.admin.api.json;

import com.dortedex.aam.admin.validation.annotation.ZoneExists;
import com.fasterxml.jackson.annotation.JsonIgnore;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamDefaultBool;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType;

import java.util.EnumSet;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@EqualsAndHashCode
public class ZoneCreateData {

    /**
     * NotNull rejects a missing name, which Pattern alone would let through; the pattern then
     * forbids leading, trailing or whitespace-only names.
     */
    @NotNull
    @Pattern(regexp = "^[^\\s]+(\\s+[^\\s]+)*$")
    String name;
    NetspkEAamZoneType type;
    @ZoneExists(required = false, rootZonePossible = true)
    Integer parentZoneId;
    NetspkEAamDefaultBool hasMulticast;

    /**
     * Excluded from equality, so two instances with the same four values are equal whichever
     * setters were called.
     */
    @JsonIgnore
    @EqualsAndHashCode.Exclude
    private EnumSet<Fields> dirtyFields = EnumSet.noneOf(Fields.class);

    @JsonIgnore
    public boolean isDirtyField(Fields field) {
        return dirtyFields.contains(field);
    }

    public void setName(String name) {
        dirtyFields.add(Fields.name);
        this.name = name;
    }

    public void setType(NetspkEAamZoneType type) {
        dirtyFields.add(Fields.type);
        this.type = type;
    }

    public void setParentZoneId(Integer parentZoneId) {
        dirtyFields.add(Fields.parentZoneId);
        this.parentZoneId = parentZoneId;
    }

    public void setHasMulticast(NetspkEAamDefaultBool hasMulticast) {
        dirtyFields.add(Fields.hasMulticast);
        this.hasMulticast = hasMulticast;
    }


    public enum Fields {
        name,
        type,
        parentZoneId,
        hasMulticast
    }
}
