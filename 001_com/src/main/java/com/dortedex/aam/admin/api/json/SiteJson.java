/*
 * Site data with an id, a name and a three-valued muted state. Every setter marks its field dirty
 * before storing the value, so isDirtyField reports which of the three were set, including any set
 * to null.
 */
package com.dortedex.aam.admin.api.json;

import com.fasterxml.jackson.annotation.JsonIgnore;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamDefaultBool;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.EnumSet;

import lombok.Getter;

@Getter
public class SiteJson {

    public static enum Fields {
        id,
        name,
        muted;
    }

    /**
     * Holds one entry per Fields constant whose setter has run; entries are only added, never
     * removed.
     */
    @JsonIgnore
    private EnumSet<Fields> dirtyFields = EnumSet.noneOf(Fields.class);

    @JsonIgnore
    public boolean isDirtyField(Fields field) {
        return this.dirtyFields.contains(field);
    }

    @Schema(example = "1",
            description = "ID of site")
    private Integer id;

    public void setId(Integer id) {
        this.dirtyFields.add(Fields.id);
        this.id = id;
    }

    @Schema(example = "Name1",
            description = "Name of site (optional)")
    private String name;

    public void setName(String name) {
        this.dirtyFields.add(Fields.name);
        this.name = name;
    }

    /**
     * Null and an explicit DEFAULT are kept apart here: only a setter call marks the field dirty,
     * whatever value that call passes.
     */
    @Schema(example = "TRUE",
            description = "Returns whether site is muted, possible values: DEFAULT, FALSE, TRUE")
    private NetspkEAamDefaultBool muted;

    public void setMuted(NetspkEAamDefaultBool muted) {
        this.dirtyFields.add(Fields.muted);
        this.muted = muted;
    }


}
