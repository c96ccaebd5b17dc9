/*
 * Holds an audio profile's id and name for JSON, and each setter notes its property in a set
 * before storing the value, so isDirtyField can later say which properties were written.
 */
package com.dortedex.aam.admin.api.json;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.EnumSet;

import lombok.Getter;

public class AamAudioProfileJson
{
    @Getter
    private Integer id;

    @Getter
    private String name;

    @JsonIgnore
    @Getter
    private EnumSet<Fields> dirtyFields = EnumSet.noneOf(Fields.class);

    @JsonIgnore
    public boolean isDirtyField(Fields field)
    {
        return dirtyFields.contains(field);
    }

    public enum Fields
    {
        name, id
    }

    public void setId(Integer id)
    {
        // The mark is added even when the new id is null, so a written null still counts as a
        // change.
        dirtyFields.add(Fields.id);
        this.id = id;
    }

    public void setName(String name)
    {
        dirtyFields.add(Fields.name);
        this.name = name;
    }
}
