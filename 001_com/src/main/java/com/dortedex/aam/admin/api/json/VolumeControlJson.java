/*
 * Carries a volume control's settings between the admin JSON API and the server: its name, bound
 * zones, devices and accessories, affected content categories, gain offset limits and mute state.
 * Jackson fills it through the setters, and each setter records its field in a dirty set.
 * Receiving code can then ask isDirtyField to tell a property that was sent, even as null, from
 * one that was absent. Bean Validation checks single fields through annotations and the offset
 * ordering through three AssertTrue methods, and null properties are left out when the object is
 * written as JSON.
 */
package com.dortedex.aam.admin.api.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.EnumSet;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.AssertTrue;
import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.Pattern;

import lombok.Getter;

@Getter
public class VolumeControlJson {
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    @Schema(example = "5", description = "Id of volume control. Readonly property.", accessMode = Schema.AccessMode.READ_ONLY)
    private String id;
    /**
     * The pattern accepts a name that begins and ends with a non-whitespace character, such as
     * "Room 1 controller", and rejects " Room 1" or "Room 1 "; a null name is not checked by the
     * pattern.
     */
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    @Pattern(regexp = "^[^\\s]+(\\s+[^\\s]+)*$")
    @Schema(example = "Room 1 controller", description = "Name of volume control")
    private String name;
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    @Schema(description = "List of physical zones which should be bind to volume control")
    @Valid
    private List<ZoneBriefJson> zones;
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    @ArraySchema(schema = @Schema(description = "List of devices which should be bind to volume control"))
    @Valid
    private List<DeviceShortJson> devices;
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    @ArraySchema(schema = @Schema(example = "MUSIC", description = "Content types which should be adjusted by the volume control"))
    private List<NetspkEAamSourceCategory> contentTypes;
    /**
     * Min and Max bound both limits to -100000..100000 inclusive and skip null values;
     * currentOffset and defaultOffset get no such bound of their own and are only held between
     * these limits by the checks below.
     */
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    @Min(-100000)
    @Max(100000)
    @Schema(example = "-20000", description = "Min volume which can be set")
    private Integer minOffset;
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    @Min(-100000)
    @Max(100000)
    @Schema(example = "20000", description = "Max volume which can be set")
    private Integer maxOffset;
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    @Schema(example = "20000", description = "Actual volume which is set")
    private Integer currentOffset;
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    @Schema(example = "20000", description = "Default volume which is set upon reset to default volume action")
    private Integer defaultOffset;
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    @Schema(example = "FALSE", description = "Flag whether the controller is muted.")
    private Boolean mute;
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    @Schema(example = "TRUE", description = "Flag whether the mute flag can be changed.")
    private Boolean muteEnable;
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    @Schema(description = "Assigned accessories. Can be uset also to assigna or unassign accessories.")
    private List<AccessoryShortJson> accessories;

    /**
     * Passes whenever either limit is null, so a partial update carrying only one limit is never
     * compared against anything here; limits of -20000 and 20000 pass, and equal limits also pass.
     */
    @AssertTrue(message = "MinOffset cannot be larger than MaxOffset")
    private boolean isValidMinMax() {
        if (minOffset != null && maxOffset != null) {
            return minOffset <= maxOffset;
        }
        return true;
    }

    /**
     * Compares only when all three values are present: with min -20000, max 20000 and current
     * 25000 it fails, while the same current with max absent passes.
     */
    @AssertTrue(message = "CurrentOffset cannot be larger than MaxOffset or smaller than MinOffset")
    private boolean isValidCurrent() {
        if (minOffset != null && currentOffset != null && maxOffset != null) {
            return minOffset <= currentOffset && currentOffset <= maxOffset;
        }
        return true;
    }

    /**
     * Applies the same inclusive rule as the current offset check to defaultOffset, so a default
     * equal to either limit passes.
     */
    @AssertTrue(message = "DefaultOffset cannot be larger than MaxOffset or smaller than MinOffset")
    private boolean isValidDefault() {
        if (minOffset != null && defaultOffset != null && maxOffset != null) {
            return minOffset <= defaultOffset && defaultOffset <= maxOffset;
        }
        return true;
    }

    /**
     * Starts empty for every new instance and only grows, since no code here removes entries; a
     * setter called twice leaves a single entry.
     */
    @JsonIgnore
    private EnumSet<Fields> dirtyFields = EnumSet.noneOf(Fields.class);

    @JsonIgnore
    public boolean isDirtyField(Fields field) {
        return dirtyFields.contains(field);
    }

    /**
     * Each setter stores the value and marks its field even when the value is null, which is how
     * an explicit JSON null differs from an omitted key.
     */
    public void setId(String id) {
        this.id = id;
        dirtyFields.add(Fields.ID);
    }

    public void setName(String name) {
        this.name = name;
        dirtyFields.add(Fields.NAME);
    }

    public void setZones(List<ZoneBriefJson> zones) {
        this.zones = zones;
        dirtyFields.add(Fields.ZONES);
    }

    public void setDevices(List<DeviceShortJson> devices) {
        this.devices = devices;
        dirtyFields.add(Fields.DEVICES);
    }

    public void setContentTypes(List<NetspkEAamSourceCategory> contentTypes) {
        this.contentTypes = contentTypes;
        dirtyFields.add(Fields.CONTENT_TYPES);
    }

    public void setMinOffset(Integer minOffset) {
        this.minOffset = minOffset;
        dirtyFields.add(Fields.MIN_OFFSET);
    }

    public void setMaxOffset(Integer maxOffset) {
        this.maxOffset = maxOffset;
        dirtyFields.add(Fields.MAX_OFFSET);
    }

    public void setCurrentOffset(Integer currentOffset) {
        this.currentOffset = currentOffset;
        dirtyFields.add(Fields.CURRENT_OFFSET);
    }

    public void setDefaultOffset(Integer defaultOffset) {
        this.defaultOffset = defaultOffset;
        dirtyFields.add(Fields.DEFAULT_OFFSET);
    }

    public void setMute(Boolean mute) {
        this.mute = mute;
        dirtyFields.add(Fields.MUTE);
    }

    public void setMuteEnable(Boolean muteEnable) {
        this.muteEnable = muteEnable;
        dirtyFields.add(Fields.MUTE_ENABLE);
    }

    public void setAccessories(List<AccessoryShortJson> accessories) {
        this.accessories = accessories;
        dirtyFields.add(Fields.ACCESSORIES);
    }

    /**
     * Keys stored in the dirty set and passed to isDirtyField.
     */
    public enum Fields {
        ID,
        NAME,
        ZONES,
        DEVICES,
        CONTENT_TYPES,
        MIN_OFFSET,
        MAX_OFFSET,
        CURRENT_OFFSET,
        DEFAULT_OFFSET,
        MUTE,
        MUTE_ENABLE,
        ACCESSORIES,
        DEVICEGROUPS
    }
}
