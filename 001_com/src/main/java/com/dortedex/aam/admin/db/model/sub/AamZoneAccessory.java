/*
 * Zone accessory row that resolves both the zone and the device accessory it links, each through a
 * column held on this row.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.AamZoneAccessoryBase;

import cz.nn.nnmapper.Assoc;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class AamZoneAccessory extends AamZoneAccessoryBase {

    @Assoc(fkHere = "zoneid")
    protected AamZone zone;

    @Assoc(fkHere = "accessoryid")
    protected AamDevAccessory accessory;
}
