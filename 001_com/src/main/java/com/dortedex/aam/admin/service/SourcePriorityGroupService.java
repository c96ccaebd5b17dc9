/*
 * Declares priority operations on zone sources within a SourcePriorityGroup and a category:
 * renumbering a group, computePriorityByHalving from a preceding source id, and newPriority for a
 * new entry.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.SourcePriorityGroup;
import com.dortedex.aam.admin.service.dto.PriorityComputationResult;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;

/**
 * Priorities of zone sources within a priority group.
 */
public interface SourcePriorityGroupService {

    void renumberPriorities(int categoryCode, SourcePriorityGroup priorityGroup);

    PriorityComputationResult computePriorityByHalving(Integer precedingId, Integer categoryCode);

    Integer newPriority(SourcePriorityGroup priorityGroup, NetspkEAamSourceCategory category);
}
