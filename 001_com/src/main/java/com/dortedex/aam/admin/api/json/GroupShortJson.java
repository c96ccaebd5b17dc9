/*
 * Minimal group data: a name and a flag saying whether the group comes from the domain. Every
 * constructor that takes arguments goes through the domain-only constructor and then sets the
 * name.
 */
package com.dortedex.aam.admin.api.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.sun.jna.platform.win32.Netapi32Util;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class GroupShortJson
{
    @Schema(description = "The name of the group.", requiredMode = Schema.RequiredMode.REQUIRED)
    private String  name;
    @Schema(description = "True if group is from domain.", requiredMode = Schema.RequiredMode.REQUIRED)
    private boolean domain;

    public GroupShortJson(String name, boolean domain)
    {
        this(domain);
        this.name = name;
    }

    public GroupShortJson(boolean domain)
    {
        this.domain = domain;
    }

    /**
     * Only the name of the JNA group is copied. A null group throws NullPointerException.
     */
    public GroupShortJson(Netapi32Util.Group group, boolean domain)
    {
        this(domain);
        this.name = group.name;
    }
}
