/*
 * Links one interface address to one interface address type on a node, by their ids.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.globalsettings;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Address assigned to an interface address type on a node.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class NetInterfaceAddrAssignJson {

    @Schema(example = "1", description = "ID of the interface address")
    private Integer netInterfaceAddrId;

    @Schema(example = "1", description = "ID of the interface address type")
    private Integer netInterfaceAddrTypeId;
}
