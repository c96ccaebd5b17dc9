/*
 * Combines an interface address with every address type assigned to it.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.globalsettings;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Interface address with the types assigned to it.
 */
@Getter
@Setter
@NoArgsConstructor
public class NetInterfaceAddrFullJson {

    @Schema(description = "Interface address")
    private NetInterfaceAddrJson netInterfaceAddr;

    @Schema(description = "Types assigned to the address")
    private List<NetInterfaceAddrTypeJson> netInterfaceAddrTypes;
}
