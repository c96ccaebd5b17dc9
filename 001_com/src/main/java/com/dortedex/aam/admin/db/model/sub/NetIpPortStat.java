package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.NetIpPortStatBase;

import lombok.ToString;

/**
 * Extends properties from {@link NetIpPortStatBase}.
 */
@ToString(callSuper = true)
public class NetIpPortStat extends NetIpPortStatBase {
}
