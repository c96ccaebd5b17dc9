/*
 * Holds current and default gain offsets, gain limits and a mute state, each in a plain form and
 * an Agg form. It uses the same dirty tracking as the other JSON classes: every setter adds its
 * constant to dirtyFields, then assigns. Lombok builds getters, equals and hashCode from the value
 * fields.
 */
package com.dortedex.aam.admin.api.json;

import com.fasterxml.jackson.annotation.JsonIgnore;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamDefaultBool;

import java.util.EnumSet;

import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@EqualsAndHashCode
public class CategoryVolumeJson
{
    /**
     * These fields have no access modifier, so code in the same package can write them directly,
     * and such writes bypass the setters and leave dirtyFields unchanged.
     */
    Integer currentGainOffset;
    Integer defaultGainOffset;
    Integer minGain;
    Integer maxGain;
    NetspkEAamDefaultBool muted;
    Integer currentGainOffsetAgg;
    Integer defaultGainOffsetAgg;
    Integer minGainAgg;
    Integer maxGainAgg;
    NetspkEAamDefaultBool mutedAgg;

    @JsonIgnore
    @Getter
    @EqualsAndHashCode.Exclude
    private EnumSet<Fields> dirtyFields = EnumSet.noneOf(Fields.class);

    public enum Fields
    {
        currentGainOffset,
        defaultGainOffset,
        minGain,
        maxGain,
        muted,
        currentGainOffsetAgg,
        defaultGainOffsetAgg,
        minGainAgg,
        maxGainAgg,
        mutedAgg
    }

    @JsonIgnore
    public boolean isDirtyField(Fields field)
    {
        return dirtyFields.contains(field);
    }

    public void setCurrentGainOffset(Integer currentGainOffset)
    {
        dirtyFields.add(Fields.currentGainOffset);
        this.currentGainOffset = currentGainOffset;
    }

    public void setDefaultGainOffset(Integer defaultGainOffset)
    {
        dirtyFields.add(Fields.defaultGainOffset);
        this.defaultGainOffset = defaultGainOffset;
    }

    public void setMinGain(Integer minGain)
    {
        dirtyFields.add(Fields.minGain);
        this.minGain = minGain;
    }

    public void setMaxGain(Integer maxGain)
    {
        dirtyFields.add(Fields.maxGain);
        this.maxGain = maxGain;
    }

    public void setMuted(NetspkEAamDefaultBool muted)
    {
        dirtyFields.add(Fields.muted);
        this.muted = muted;
    }

    public void setCurrentGainOffsetAgg(Integer currentGainOffsetAgg)
    {
        dirtyFields.add(Fields.currentGainOffsetAgg);
        this.currentGainOffsetAgg = currentGainOffsetAgg;
    }

    public void setDefaultGainOffsetAgg(Integer defaultGainOffsetAgg)
    {
        dirtyFields.add(Fields.defaultGainOffsetAgg);
        this.defaultGainOffsetAgg = defaultGainOffsetAgg;
    }

    public void setMinGainAgg(Integer minGainAgg)
    {
        dirtyFields.add(Fields.minGainAgg);
        this.minGainAgg = minGainAgg;
    }

    public void setMaxGainAgg(Integer maxGainAgg)
    {
        dirtyFields.add(Fields.maxGainAgg);
        this.maxGainAgg = maxGainAgg;
    }

    public void setMutedAgg(NetspkEAamDefaultBool mutedAgg)
    {
        dirtyFields.add(Fields.mutedAgg);
        this.mutedAgg = mutedAgg;
    }
}
