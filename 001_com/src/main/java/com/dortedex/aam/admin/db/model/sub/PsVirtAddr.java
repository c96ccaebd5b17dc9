package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.PsVirtAddrBase;

import lombok.ToString;

/**
 * Extends properties from {@link PsVirtAddrBase}.
 */
@ToString(callSuper = true)
public class PsVirtAddr extends PsVirtAddrBase {
}
