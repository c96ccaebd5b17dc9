package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.LicAxisLicenceStatesBase;

import lombok.ToString;

/**
 * Extends properties from {@link LicAxisLicenceStatesBase}.
 */
@ToString(callSuper = true)
public class LicAxisLicenceStates extends LicAxisLicenceStatesBase {
}
