package com.dortedex.aam.admin.util;

import java.util.Map;

import lombok.Getter;

/**
 * SQL parts of a filtered, sorted and paged query, built by {@link ObjectFilterFactory}.
 */
@Getter
public class ObjectFilter {
    /**
     * " where ..." with named parameters, or empty without conditions.
     */
    private final String whereString;

    /**
     * " order by ..." and, for a paged request, " limit ... offset ...". Paging counts rows of the
     * query, so joins that repeat a row make a page shorter.
     */
    private final String sortString;

    /**
     * Parameters of the where string.
     */
    private final Map<String, Object> parameterMap;

    /**
     * Parameters of the where and the sort string.
     */
    private final Map<String, Object> pagebleParameterMap;

    public ObjectFilter(String whereString, String sortString, Map<String, Object> parameterMap,
                        Map<String, Object> pagebleParameterMap) {
        this.whereString = whereString;
        this.sortString = sortString;
        this.parameterMap = parameterMap;
        this.pagebleParameterMap = pagebleParameterMap;
    }
}
