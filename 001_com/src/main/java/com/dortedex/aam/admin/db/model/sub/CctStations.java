package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.CctStationsBase;

import lombok.ToString;

/**
 * Extends properties from {@link CctStationsBase}.
 */
@ToString(callSuper = true)
public class CctStations extends CctStationsBase {
}
