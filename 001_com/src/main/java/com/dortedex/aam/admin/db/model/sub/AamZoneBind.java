/*
 * Child-zone binding row listed in AamZone.zoneBinds and matched to its zone by zoneid.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.AamZoneBindBase;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class AamZoneBind extends AamZoneBindBase {
}
