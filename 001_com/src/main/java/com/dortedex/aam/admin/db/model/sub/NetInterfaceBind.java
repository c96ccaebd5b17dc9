package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.NetInterfaceBindBase;

import lombok.ToString;

/**
 * Extends properties from {@link NetInterfaceBindBase}.
 */
@ToString(callSuper = true)
public class NetInterfaceBind extends NetInterfaceBindBase {
}
