/*
 * Holds one zone's id, name, mute flags and volumes per source category as a Jackson JSON bean,
 * with Lombok generating accessors, a builder and copy-with-one-change methods; parent zones reuse
 * this same shape.
 */
package com.dortedex.aam.admin.api.json;

import com.fasterxml.jackson.annotation.JsonInclude;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamDefaultBool;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.With;

@Data
@Builder
@With
@NoArgsConstructor
@AllArgsConstructor
public class ZoneVolumesJson {
    Integer zoneId;
    String zoneName;
    NetspkEAamDefaultBool muted;
    NetspkEAamDefaultBool mutedAgg;
    Map<NetspkEAamSourceCategory, CategoryVolumeJson> volumes;
    /**
     * Left out of the JSON only when null, while an empty list is still written.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    List<ZoneVolumesJson> parentVolumes;
}
