/*
 * Plain data carrier, bound by Jackson, describing one system: its identifiers, its product, a
 * state, lists of properties and units, and when it was last updated; Lombok generates the
 * accessors and both constructors.
 */
package com.dortedex.aam.admin.api.json.license;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.datatype.jsr310.ser.OffsetDateTimeSerializer;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class SystemDescriptionJson {

    private String alias;
    private String descriptionId;
    private String instanceId;
    private String product;

    private StateJson state;
    private List<SystemPropertyJson> properties;
    private List<SystemUnitJson> units;

    /**
     * Written in UTC as text with milliseconds and an offset, so a zero offset prints as the
     * letter Z instead of +00:00.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", timezone = "UTC")
    @JsonSerialize(using = OffsetDateTimeSerializer.class)
    private OffsetDateTime updatedDate;
}
