/*
 * Carries a user's language choice. setLanguage adds Fields.language to dirtyFields, so
 * isDirtyField shows whether a language was supplied rather than left null.
 */
package com.dortedex.aam.admin.api.json;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.EnumSet;

import lombok.Getter;

@Getter
public class UserCustomization {

    public static enum Fields {
        language;
    }

    @JsonIgnore
    private EnumSet<Fields> dirtyFields = EnumSet.noneOf(Fields.class);

    @JsonIgnore
    public boolean isDirtyField(Fields field) {
        return this.dirtyFields.contains(field);
    }

     private String language;

    public void setLanguage(String language) {
        this.dirtyFields.add(Fields.language);
        this.language = language;
    }


}
