/*
 * Binds a partial accessory update in which each setter records that its field was sent. The
 * service can then tell an omitted field from one explicitly set to null by checking isDirtyField
 * before applying a value.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.accessories;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.EnumSet;

import lombok.Getter;

/**
 * Partial update of an accessory. Each setter marks its field dirty; a dirty id that is null
 * removes the binding.
 */
@Getter
public class AccessoryUpdateData {

    /**
     * The constant names match the property names, one per settable field.
     */
    public enum Fields {
        name, volumeControlId, destinationId, enabled
    }

    /**
     * Excluded from JSON, so clients can neither see nor set the dirty set.
     */
    @JsonIgnore
    private final EnumSet<Fields> dirtyFields = EnumSet.noneOf(Fields.class);

    @JsonIgnore
    public boolean isDirtyField(Fields field) {
        return dirtyFields.contains(field);
    }

    @Schema(example = "Button 1", description = "Name of accessory")
    private String name;

    @Schema(example = "1", description = "ID of the volume control zone, null removes the assignment")
    private Integer volumeControlId;

    @Schema(example = "2", description = "ID of the content zone, null removes the assignment")
    private Integer destinationId;

    @Schema(example = "true", description = "Accessory enabled/disabled")
    private Boolean enabled;

    /**
     * Jackson calls a setter only for keys present in the body. For {"volumeControlId": null},
     * only volumeControlId is dirty and its null removes the assignment, while name stays clean
     * and is left unchanged.
     */
    public void setName(String name) {
        dirtyFields.add(Fields.name);
        this.name = name;
    }

    public void setVolumeControlId(Integer volumeControlId) {
        dirtyFields.add(Fields.volumeControlId);
        this.volumeControlId = volumeControlId;
    }

    public void setDestinationId(Integer destinationId) {
        dirtyFields.add(Fields.destinationId);
        this.destinationId = destinationId;
    }

    /**
     * A dirty enabled with a null value is passed on as null. What that means is up to the caller.
     */
    public void setEnabled(Boolean enabled) {
        dirtyFields.add(Fields.enabled);
        this.enabled = enabled;
    }
}
