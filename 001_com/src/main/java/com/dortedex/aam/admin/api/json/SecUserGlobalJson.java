/*
 * Holds a single password value. setPassword marks it in dirtyFields, so isDirtyField tells
 * whether a password was given, even when the given value is null.
 */
package com.dortedex.aam.admin.api.json;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.EnumSet;

import lombok.Getter;

@Getter
public class SecUserGlobalJson {

    public static enum Fields {
        password;
    }

    @JsonIgnore
    private EnumSet<Fields> dirtyFields = EnumSet.noneOf(Fields.class);

    @JsonIgnore
    public boolean isDirtyField(Fields field) {
        return this.dirtyFields.contains(field);
    }

     private String password;

    public void setPassword(String password) {
        this.dirtyFields.add(Fields.password);
        this.password = password;
    }


}
