/*
 * Holds the settings of one site API destination, either the site or a physical zone: its name,
 * the enable and mute flags, and references to its class settings.
 */
package com.dortedex.aam.admin.apisite.destinationconfig;

import com.dortedex.aam.admin.apisite.ResourceReference;

import java.util.List;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

/**
 * Settings of one destination of the site API: the site or a physical zone, identified by the uuid
 * of its aam_prop row.
 */
@Getter
@Setter
public class DestinationConfig {
    private final UUID uuid;

    /**
     * Name of the site or zone.
     */
    private String name;

    /**
     * Null when left at the default.
     */
    private Boolean enabled;

    /**
     * Like enabled, null means the mute is left at its default.
     */
    private Boolean mute;

    /**
     * The class settings (aam_prop_category rows) of this destination.
     */
    private List<ResourceReference> classSettings;

    public DestinationConfig(UUID uuid) {
        this.uuid = uuid;
    }
}
