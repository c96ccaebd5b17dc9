/*
 * Links a zone (zoneid) to an accessory (accessoryid), one binding per row, so a zone with three
 * accessories has three rows.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of aam_zone_accessory: an accessory bound to a zone.
 */
@Getter
@Setter
@ToString
public class AamZoneAccessoryBase {

    @Id(type = IdType.IDENTITY)
    protected Integer id;
    protected Integer zoneid;
    protected Integer accessoryid;
}
