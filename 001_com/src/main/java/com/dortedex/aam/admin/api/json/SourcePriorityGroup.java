/*
 * Maps source priorities to three groups and picks new priorities inside a group. Every group owns
 * an inclusive range, and the ranges follow on without gaps. priorityGroup classifies a stored
 * value. nextPriority and prevPriority step STEP above or below the group's current extreme, start
 * an empty group at its middle, and return empty once a step would leave the range.
 */
package com.dortedex.aam.admin.api.json;

import java.util.Arrays;
import java.util.Optional;

/**
 * Priority group of a zone source. Each group owns a contiguous range of stored priorities; a
 * higher value wins. New priorities are placed {@link #STEP} apart, so that a priority can later
 * be put between two neighbours by halving the gap.
 */
public enum SourcePriorityGroup {

    /**
     * The ranges follow on without gaps: 9999 is followed by 10000, and 19999 by 20000.
     */
    LOW(1, 0, 9_999),
    MEDIUM(2, 10_000, 19_999),
    HIGH(3, 20_000, 29_999);

    /**
     * Gap between a new priority and its neighbour in the group.
     */
    public static final int STEP = 50;

    private final int id;

    private final int lower;

    private final int upper;

    SourcePriorityGroup(int id, int lower, int upper) {
        this.id = id;
        this.lower = lower;
        this.upper = upper;
    }

    /**
     * Stored in aam_zone.apipriority.
     */
    public int getId() {
        return id;
    }

    public int lowerBoundary() {
        return lower;
    }

    public int upperBoundary() {
        return upper;
    }

    /**
     * The group with the given id, or null when there is none.
     */
    public static SourcePriorityGroup getById(Integer id) {
        if (id == null) {
            return null;
        }
        // Linear search over three values; an unknown id, such as 4, gives null.
        return Arrays.stream(values()).filter(g -> g.id == id).findFirst().orElse(null);
    }

    /**
     * The group whose range holds the priority; values below or above every range belong to the
     * lowest or highest group. A null priority has no group.
     */
    public static SourcePriorityGroup priorityGroup(Integer priority) {
        if (priority == null) {
            return null;
        }
        // Depends on ascending declaration order: LOW is tested first, so any value up to 9999,
        // negatives included, maps to LOW, and 15000 first passes at MEDIUM.
        for (SourcePriorityGroup group : values()) {
            if (priority <= group.upper) {
                return group;
            }
        }
        // Reached only above 29999, for example at 40000.
        return HIGH;
    }

    /**
     * The priority above the group's highest one, or the middle of the group when it is empty
     * (highest is null). Empty when no step is left below the upper boundary: the group must then
     * be renumbered.
     */
    public static Optional<Integer> nextPriority(SourcePriorityGroup group, Integer highest) {
        // group must not be null, since it is dereferenced in both branches.
        if (highest == null) {
            // The middle of LOW is 4999, of MEDIUM 14999 and of HIGH 24999.
            return Optional.of(group.middle());
        }
        // With LOW, 9949 gives 9999, which is still allowed, while 9950 gives 10000 and so empty.
        int next = highest + STEP;
        return next <= group.upper ? Optional.of(next) : Optional.empty();
    }

    /**
     * The priority below the group's lowest one, or the middle of the group when it is empty
     * (lowest is null). Empty when no step is left above the lower boundary: the group must then
     * be renumbered.
     */
    public static Optional<Integer> prevPriority(SourcePriorityGroup group, Integer lowest) {
        if (lowest == null) {
            return Optional.of(group.middle());
        }
        // With MEDIUM, 10050 gives 10000, which is still allowed, while 10049 gives 9999 and so
        // empty.
        int prev = lowest - STEP;
        return prev >= group.lower ? Optional.of(prev) : Optional.empty();
    }

    private int middle() {
        // Integer division rounds down: (0 + 9999) / 2 is 4999. No overflow is possible with these
        // bounds.
        return (lower + upper) / 2;
    }
}
