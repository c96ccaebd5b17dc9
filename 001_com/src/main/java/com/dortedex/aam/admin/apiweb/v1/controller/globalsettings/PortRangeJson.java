/*
 * Holds a port range whose two boxed ends are each bean-validated to 1–65535; Lombok supplies
 * accessors, both constructors and toString.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.globalsettings;

import io.swagger.v3.oas.annotations.media.Schema;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class PortRangeJson {

    private @Schema(description = "Port defining start of range", requiredMode = Schema.RequiredMode.REQUIRED) @Min(1) @Max(65535) Integer startPort;

    private @Schema(description = "Port defining end of range", requiredMode = Schema.RequiredMode.REQUIRED) @Min(1) @Max(65535) Integer endPort;

}
