/*
 * Carries a device's optional name and output gain. Each setter records its field in dirtyFields
 * before assigning. Jackson calls setters only for properties present in the body, so after it
 * fills an instance, isDirtyField tells a property sent as null apart from one left out.
 */
package com.dortedex.aam.admin.api.json;

import com.dortedex.aam.admin.validation.annotation.OutputGain;
import com.fasterxml.jackson.annotation.JsonIgnore;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.EnumSet;

import lombok.Getter;

public class AamDevJson
{
    /**
     * Only ever grows: no code here removes an entry, so a field stays dirty for the object's
     * life.
     */
    @JsonIgnore
    @Getter
    private EnumSet<Fields> dirtyFields = EnumSet.noneOf(Fields.class);

    @Schema(example = "Name 1", description = "Custom name of device. When not populated it is not changed.")
    @Getter
    private String name;

    @Schema(example = "-100", description = "Output gain of the speaker in percent (TV volume) like units in range < -100000, 0> * 1000. When not populated it is not changed.")
    @OutputGain(required = false)
    @Getter
    private Integer outputGain;

    public enum Fields
    {
        name,
        outputGain,
    }

    @JsonIgnore
    public boolean isDirtyField(Fields field)
    {
        return dirtyFields.contains(field);
    }

    public void setName(String name)
    {
        dirtyFields.add(Fields.name);
        this.name = name;
    }

    public void setOutputGain(Integer outputGain)
    {
        dirtyFields.add(Fields.outputGain);
        this.outputGain = outputGain;
    }

}
