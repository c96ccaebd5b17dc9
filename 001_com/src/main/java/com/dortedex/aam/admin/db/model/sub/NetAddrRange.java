package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.NetAddrRangeBase;

import lombok.ToString;

/**
 * Extends properties from {@link NetAddrRangeBase}.
 */
@ToString(callSuper = true)
public class NetAddrRange extends NetAddrRangeBase {
}
