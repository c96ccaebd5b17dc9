/*
 * Request body for resetting volume that carries one flag, recursive. Its setter records the flag
 * in dirtyFields, so callers can tell a false that was sent from one that was never given.
 */
package com.dortedex.aam.admin.api.json;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.EnumSet;

import lombok.Getter;

@Getter
public class ResetVolumeJson {

    public static enum Fields {
        recursive;
    }

    @JsonIgnore
    private EnumSet<Fields> dirtyFields = EnumSet.noneOf(Fields.class);

    @JsonIgnore
    public boolean isDirtyField(Fields field) {
        return this.dirtyFields.contains(field);
    }

    /**
     * The field is primitive, so an absent property reads as false; isDirtyField(Fields.recursive)
     * shows whether it was supplied.
     */
    @Schema(example = "true",
            description = "If true set the value for all subzones of (global) site. Otherwise the site volume to reset.")
    private boolean recursive;

    public void setRecursive(boolean recursive) {
        this.dirtyFields.add(Fields.recursive);
        this.recursive = recursive;
    }


}
