/*
 * Device counts for the dashboard, built through the all-arguments constructor.
 */
package com.dortedex.aam.admin.api.json;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Device counts for the dashboard.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class DashboardDevicesData {

    @Schema(example = "10", description = "Number of devices")
    private Long allCount;

    @Schema(example = "1", description = "Number of offline devices")
    private Long offlineCount;

    @Schema(example = "2", description = "Number of devices without a zone")
    private Long unassignedCount;
}
