package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.CctPortsBase;

import lombok.ToString;

/**
 * Extends properties from {@link CctPortsBase}.
 */
@ToString(callSuper = true)
public class CctPorts extends CctPortsBase {
}
