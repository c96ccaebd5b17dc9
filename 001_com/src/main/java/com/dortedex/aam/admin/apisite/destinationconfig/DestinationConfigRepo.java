/*
 * Declares how the site API lists and reads destination configs and sets their mute and enable
 * flags. In both setters, null means the default.
 */
package com.dortedex.aam.admin.apisite.destinationconfig;

import java.util.List;
import java.util.UUID;

import org.springframework.lang.Nullable;

/**
 * Destination configs (the props of the site and of physical zones) of the site API.
 */
public interface DestinationConfigRepo {

    List<DestinationConfig> listDestinationConfigs();

    DestinationConfig getDestinationConfig(UUID uuid);

    void mute(UUID uuid, @Nullable Boolean mute);

    void enable(UUID uuid, @Nullable Boolean enabled);
}
