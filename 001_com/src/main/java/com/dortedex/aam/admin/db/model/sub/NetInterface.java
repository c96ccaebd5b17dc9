package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.NetInterfaceBase;

import lombok.ToString;

/**
 * Extends properties from {@link NetInterfaceBase}.
 */
@ToString(callSuper = true)
public class NetInterface extends NetInterfaceBase {
}
