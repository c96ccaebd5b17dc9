/*
 * Pairs a site id with a map from source category to a volume entry. Both setters record their
 * field in dirtyFields, which lets a consumer apply only the parts that were sent.
 */
package com.dortedex.aam.admin.api.json;

import com.fasterxml.jackson.annotation.JsonIgnore;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.EnumSet;
import java.util.Map;

import lombok.Getter;

@Getter
public class SiteVolumesJson {

    public static enum Fields {
        siteId,
        volumes;
    }

    @JsonIgnore
    private EnumSet<Fields> dirtyFields = EnumSet.noneOf(Fields.class);

    @JsonIgnore
    public boolean isDirtyField(Fields field) {
        return this.dirtyFields.contains(field);
    }

    @Schema(example = "1",
            description = "ID of site")
    private Integer siteId;

    public void setSiteId(Integer siteId) {
        this.dirtyFields.add(Fields.siteId);
        this.siteId = siteId;
    }

    @Schema(description = "Volumes for the source categories")
    private Map<NetspkEAamSourceCategory, CategoryVolumeShortJson> volumes;

    /**
     * The map is kept by reference, not copied, so later changes to the caller's map show through
     * getVolumes.
     */
    public void setVolumes(Map<NetspkEAamSourceCategory, CategoryVolumeShortJson> volumes) {
        this.dirtyFields.add(Fields.volumes);
        this.volumes = volumes;
    }


}
