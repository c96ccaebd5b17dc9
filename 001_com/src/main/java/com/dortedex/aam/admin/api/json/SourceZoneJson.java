/*
 * Plain holder for a list of zone priorities, with Lombok accessors and no dirty tracking.
 */
package com.dortedex.aam.admin.api.json;

import java.util.List;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter(AccessLevel.PUBLIC)
public class SourceZoneJson {

    private List<SourceZonePriorityJson> sourceZonePriority;

}
