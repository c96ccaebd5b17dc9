/*
 * Request body naming, by MAC address, the devices whose assigned records are to be deleted.
 */
package com.dortedex.aam.admin.api.json;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Devices (by MAC) whose assigned records are deleted.
 */
@Getter
@Setter
@NoArgsConstructor
public class AssignedDevicesJson {

    /**
     * The whole operation is driven by this list alone.
     */
    @Schema(example = "[\"00:0a:95:9d:68:05\"]", description = "MAC addresses of the devices")
    private List<String> macs;
}
