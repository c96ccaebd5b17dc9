/*
 * Request body for one change applied alike to several devices: each MAC address in the list gets
 * the same output gain.
 */
package com.dortedex.aam.admin.api.json;

import com.dortedex.aam.admin.validation.annotation.OutputGain;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Batch update of devices: the devices named by MAC get the same changes.
 */
@Getter
@Setter
@NoArgsConstructor
public class AamDevBucketJson {

    /**
     * Every listed MAC receives the same values; the list itself holds no per-device settings.
     */
    @Schema(example = "[\"00:0a:95:9d:68:05\"]", description = "MAC addresses of the devices to update")
    private List<String> macs;

    /**
     * Boxed so that an absent value stays null, which the schema defines as leaving the gain
     * unchanged.
     */
    @OutputGain(required = false)
    @Schema(example = "-100", description = "Output gain of the speaker in percent (TV volume) like units in range < -100000, 0> * 1000. When not populated it is not changed.")
    private Integer outputGain;
}
