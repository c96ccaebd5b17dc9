/*
 * Request body for a relative volume change. It holds a single offset that is applied in relation
 * to the controller's current value.
 */
package com.dortedex.aam.admin.operationalapi.volumeControllers;

import io.swagger.v3.oas.annotations.media.Schema;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;

import lombok.Getter;
import lombok.Setter;

@Schema(description = "Volume controller change object")
@Getter
@Setter
public class VolumeControllerChange {
    @Min(-100)
    @Max(100)
    @Schema(
            description =
                    "The requested volume change, in relation to the previous value. Use negative value to lower the volume. The resulting value will be clamped to the range [-100,+100] or the configured max/min offset of the volume controller.",
            example = "10",
            requiredMode = Schema.RequiredMode.REQUIRED)
    Double volumeOffset;
}
