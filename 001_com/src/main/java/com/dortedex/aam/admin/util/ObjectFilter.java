/*
 * Holds the result of ObjectFilterFactory.extractFilter: a where fragment and the named parameters
 * it refers to, which a DAO appends to its query and binds together.
 */
package com.dortedex.aam.admin.util;

import java.util.Map;

import lombok.Getter;

/**
 * The conditions of a filtered query, built by {@link ObjectFilterFactory}.
 */
@Getter
public class ObjectFilter {
    /**
     * " where ..." with named parameters, or empty without conditions.
     */
    private final String whereString;

    /**
     * Parameters of the where string.
     */
    private final Map<String, Object> parameterMap;

    /**
     * The map is kept as passed, not copied, so later changes to it show through getParameterMap.
     */
    public ObjectFilter(String whereString, Map<String, Object> parameterMap) {
        this.whereString = whereString;
        this.parameterMap = parameterMap;
    }
}
