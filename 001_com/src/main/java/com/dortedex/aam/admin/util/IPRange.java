/*
 * Immutable pair of first address and address count. IPRangeUtil.ipRanges produces it, and
 * ipRangesToString and the range storage read it back.
 */
package com.dortedex.aam.admin.util;

import lombok.Getter;
import lombok.ToString;

/**
 * A range of consecutive IPv4 addresses: the first address and the number of addresses, as stored
 * in net_addr_range.
 */
@Getter
@ToString
public class IPRange {
    /**
     * First address in dotted form.
     */
    private final String base;

    /**
     * Number of addresses in the range, 1 for a single address. ipRangesToString reads null as 1.
     */
    private final Integer size;

    public IPRange(String base, Integer size) {
        this.base = base;
        this.size = size;
    }
}
