/*
 * Holds the volume offset and mute of one source category for a site or zone. The fixed uuid
 * identifies the row; the class, offset and mute can be changed through setters.
 */
package com.dortedex.aam.admin.apisite.classsetting;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

/**
 * Volume offset and mute of one source category (class) of a site or zone, identified by the
 * uuid of its aam_prop_category row.
 */
@Getter
@Setter
public class ClassSetting {
    private final UUID uuid;

    /**
     * Named "class" in JSON; the field cannot carry that name in Java.
     */
    @JsonProperty("class")
    private ClassEnum theClass;

    /**
     * Volume offset in dB (the column holds hundredths).
     */
    private double gainOffset;

    /**
     * Null when the mute of the class is left at its default.
     */
    private Boolean mute;

    public ClassSetting(UUID uuid) {
        this.uuid = uuid;
    }
}
