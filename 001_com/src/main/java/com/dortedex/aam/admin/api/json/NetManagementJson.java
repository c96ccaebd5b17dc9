/*
 * Management setting of the server: the TCP port speakers connect to.
 */
package com.dortedex.aam.admin.api.json;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Management settings of the server.
 */
@Getter
@Setter
@NoArgsConstructor
public class NetManagementJson {

    /**
     * Boxed, so it can be null when unset.
     */
    @Schema(example = "49152", description = "TCP port on which speakers reach the server")
    private Integer speakerPort;
}
