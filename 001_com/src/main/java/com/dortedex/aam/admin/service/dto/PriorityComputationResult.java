/*
 * Mutable bean holding a computed priority and whether other priorities must be recomputed.
 */
package com.dortedex.aam.admin.service.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Outcome of placing a priority between two neighbours.
 */
@Getter
@Setter
@NoArgsConstructor
public class PriorityComputationResult {

    private int newPriority;

    private boolean needsRecompute;
}
