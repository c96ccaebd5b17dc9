/*
 * Value object naming one content class by id and display name, built through the generated Lombok
 * builder.
 */
package com.dortedex.aam.admin.operationalapi.volumeControllers;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Schema(description = "Volume controller content class object")
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Getter
@Setter
@Builder
public class VolumeControllerContentClass {
    @Schema(
            description = "Unique content class id.",
            example = "156",
            requiredMode = Schema.RequiredMode.REQUIRED)
    String id;

    @Schema(
            description = "Name of the content class.",
            example = "Music",
            requiredMode = Schema.RequiredMode.REQUIRED)
    String niceName;
}
