/*
 * Wraps the full list of address-to-type assignments of a node.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.globalsettings;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Address assignments of a node.
 */
@Getter
@Setter
@NoArgsConstructor
public class NetInterfaceAddrAssignListJson {

    @Schema(description = "Assignments")
    private List<NetInterfaceAddrAssignJson> netInterfaceAddrList;
}
