/*
 * Holds one property of a system description as a name and value pair of strings.
 */
package com.dortedex.aam.admin.api.json.license;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Name and value of one property of a system description.
 */
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class SystemPropertyJson {

    private String name;

    private String value;
}
