/*
 * User record with id, name, login and password. Each value is set through a setter that first
 * adds the matching Fields constant to dirtyFields. isDirtyField then separates supplied
 * properties from ones left at null, which is the distinction a partial update needs.
 */
package com.dortedex.aam.admin.api.json;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.EnumSet;

import lombok.Getter;

@Getter
public class SecUserJson {

    public static enum Fields {
        id,
        name,
        login,
        password;
    }

    @JsonIgnore
    private EnumSet<Fields> dirtyFields = EnumSet.noneOf(Fields.class);

    @JsonIgnore
    public boolean isDirtyField(Fields field) {
        return this.dirtyFields.contains(field);
    }

     private Integer id;

    public void setId(Integer id) {
        this.dirtyFields.add(Fields.id);
        this.id = id;
    }

     private String name;

    public void setName(String name) {
        this.dirtyFields.add(Fields.name);
        this.name = name;
    }

     private String login;

    public void setLogin(String login) {
        this.dirtyFields.add(Fields.login);
        this.login = login;
    }

     private String password;

    public void setPassword(String password) {
        this.dirtyFields.add(Fields.password);
        this.password = password;
    }


}
