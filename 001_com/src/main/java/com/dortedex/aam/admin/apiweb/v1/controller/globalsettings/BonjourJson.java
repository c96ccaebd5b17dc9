/*
 * Holds the settings for Bonjour (DNS-SD) service advertising: the on/off switch, the advertised
 * services and the instance name.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.globalsettings;

import cz.nn.netspeaker.common.gen.enums.NetEDnsService;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Bonjour (DNS-SD) advertising settings.
 */
@Getter
@Setter
@NoArgsConstructor
public class BonjourJson {

    @Schema(example = "true", description = "Advertising switched on")
    private Boolean bonjourEnabled;

    @Schema(description = "Advertised services")
    private List<NetEDnsService> serviceAdv;

    /**
     * Marked read-only in the schema. It reports the leader site's name rather than accepting a
     * value.
     */
    @Schema(example = "Site1", description = "Instance name (name of the leader site)", accessMode = Schema.AccessMode.READ_ONLY)
    private String instanceName;
}
