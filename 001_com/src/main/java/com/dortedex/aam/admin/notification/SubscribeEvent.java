/*
 * Holds one database change notification read by Jackson from JSON with one-letter keys, each
 * mapped to the field of the same name.
 */
package com.dortedex.aam.admin.notification;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class SubscribeEvent {
    @JsonProperty("N")
    private Integer N;

    @JsonProperty("E")
    private Integer E;

    /**
     * Lowercased and compared with table names by the listener, so it carries the changed table's
     * name.
     */
    @JsonProperty("T")
    private String T;

    @JsonProperty("C")
    private Integer C;

    @JsonProperty("K")
    private Integer K;

    @JsonProperty("I")
    private Integer I;

    @JsonProperty("S")
    private String S;

    /**
     * The changed row as JSON text; keys are the column names.
     */
    @JsonProperty("J")
    private String J;
}
