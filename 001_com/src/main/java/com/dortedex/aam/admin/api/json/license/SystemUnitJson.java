/*
 * Describes one unit of a system description: its id, type and list of name and value properties.
 */
package com.dortedex.aam.admin.api.json.license;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One unit of a system description.
 */
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class SystemUnitJson {

    private String unitId;

    private String type;

    private List<SystemPropertyJson> properties;
}
