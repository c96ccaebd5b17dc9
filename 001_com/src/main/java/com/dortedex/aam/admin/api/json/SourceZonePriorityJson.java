/*
 * Links one zone id to a priority group, with plain Lombok accessors and no dirty tracking.
 */
package com.dortedex.aam.admin.api.json;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter(AccessLevel.PUBLIC)
public class SourceZonePriorityJson {

    private int zoneId;
    private SourcePriorityGroup priorityGroup;

}
