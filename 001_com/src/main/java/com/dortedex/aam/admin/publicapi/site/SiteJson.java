/*
 * Public API site bean whose hand-written setters record each touched field in an enum set. An
 * update can then apply only the fields a request actually named. Getters come from Lombok.
 */
package com.dortedex.aam.admin.publicapi.site;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.EnumSet;

import lombok.Getter;

/**
 * Public API site. Setters mark their field dirty, so an explicit null muted differs from an
 * absent one.
 */
@Getter
public class SiteJson {

    public static enum Fields {
        id,
        name,
        muted;
    }

    /**
     * Excluded from JSON and empty at first, so a new object reports every field as untouched
     * until a setter runs.
     */
    @JsonIgnore
    private EnumSet<Fields> dirtyFields = EnumSet.noneOf(Fields.class);

    @JsonIgnore
    public boolean isDirtyField(Fields field) {
        return this.dirtyFields.contains(field);
    }

    @Schema(example = "1", description = "ID of site")
    private String id;

    @Schema(example = "Name1", description = "Name of site")
    private String name;

    @Schema(example = "true", description = "Whether the site is muted; null means default")
    private Boolean muted;

    public void setId(String id) {
        this.dirtyFields.add(Fields.id);
        this.id = id;
    }

    public void setName(String name) {
        this.dirtyFields.add(Fields.name);
        this.name = name;
    }

    /**
     * A call with null still marks muted as touched, which is how an explicit null differs from a
     * missing value.
     */
    public void setMuted(Boolean muted) {
        this.dirtyFields.add(Fields.muted);
        this.muted = muted;
    }
}
