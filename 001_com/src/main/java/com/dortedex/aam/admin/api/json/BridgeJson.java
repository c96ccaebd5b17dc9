/*
 * Describes one bridge input: its type, gain, microphone power, audio profile id, bridge flag,
 * nested inputs, mode and echo canceller state. Class-level Lombok getters expose each value,
 * while every setter is written by hand so it first adds its enum constant to dirtyFields and then
 * stores the value. Code applying a partial update can therefore ask isDirtyField per property and
 * skip those whose setters never ran. A null value whose field is marked means the property was
 * explicitly set to null.
 */
package com.dortedex.aam.admin.api.json;

import com.fasterxml.jackson.annotation.JsonIgnore;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamInputMode;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamInputType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.EnumSet;
import java.util.List;

import lombok.Getter;

@Getter
public class BridgeJson
{
    @Schema(example = "MIC", description = "Type of bridge")
    private NetspkEAamInputType inputType;

    @Schema(example = "10", description = "Input gain < -12, 55.25>")
    private Integer inputGain;

    @Schema(example = "true", description = "True when microphone has no battery")
    private Boolean micPower;

    @Schema(example = "1", description = "Id of audio profile selected from endpoint audioProfiles")
    private Integer audioProfile;

    @Schema(example = "true", description = "True when source is used as a music source")
    private Boolean bridge;

    private List<InputJson> inputs;

    @Schema(example = "STANDARD", description = "Mode of the input")
    private NetspkEAamInputMode mode;

    @Schema(example = "false", description = "True when the echo canceler is on")
    private Boolean echoCanceler;

    /**
     * JsonIgnore keeps the Lombok getter for this set from appearing as a property in serialized
     * output.
     */
    @JsonIgnore
    private EnumSet<Fields> dirtyFields = EnumSet.noneOf(Fields.class);

    public enum Fields
    {
        inputType,
        inputGain,
        micPower,
        audioProfile,
        bridge,
        inputs,
        mode,
        echoCanceler
    }

    @JsonIgnore
    public boolean isDirtyField(Fields field)
    {
        return dirtyFields.contains(field);
    }

    public void setInputType(NetspkEAamInputType inputType)
    {
        dirtyFields.add(Fields.inputType);
        this.inputType = inputType;
    }

    public void setInputGain(Integer inputGain)
    {
        dirtyFields.add(Fields.inputGain);
        this.inputGain = inputGain;
    }

    public void setMicPower(Boolean micPower)
    {
        dirtyFields.add(Fields.micPower);
        this.micPower = micPower;
    }

    public void setAudioProfile(Integer audioProfile)
    {
        dirtyFields.add(Fields.audioProfile);
        this.audioProfile = audioProfile;
    }

    public void setBridge(Boolean bridge)
    {
        dirtyFields.add(Fields.bridge);
        this.bridge = bridge;
    }

    /**
     * The list is stored as given, and one mark covers the whole list, so a change inside an
     * element is not tracked here.
     */
    public void setInputs(List<InputJson> inputs)
    {
        dirtyFields.add(Fields.inputs);
        this.inputs = inputs;
    }

    public void setMode(NetspkEAamInputMode mode)
    {
        dirtyFields.add(Fields.mode);
        this.mode = mode;
    }

    public void setEchoCanceler(Boolean echoCanceler)
    {
        dirtyFields.add(Fields.echoCanceler);
        this.echoCanceler = echoCanceler;
    }
}
