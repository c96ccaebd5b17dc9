/*
 * Zone row enriched with its related rows: the ZONE prop, the child zones bound beneath it, and
 * its device sinks, each filled from another table by the mapper's associations. The zone type is
 * stored as a numeric code in the inherited type field, and the enum accessors below convert
 * between that code and NetspkEAamZoneType. Both lists start empty rather than null, so code
 * reading a zone without its relations can still iterate them.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.AamZoneBase;

import cz.nn.common.persistence.enums.EnumConverterBase;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType;
import cz.nn.nnmapper.Assoc;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A zone with its prop, its bound child zones and its sinks.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class AamZone extends AamZoneBase {

    /**
     * The ZONE prop of the zone (aam_prop.objecttype ZONE).
     */
    @Assoc(fkThere = "objectid=id")
    protected AamProp aamProp;

    /**
     * Child zones bound under this zone.
     */
    @Assoc(fkThere = "zoneid=id")
    protected List<AamZoneBind> zoneBinds = new ArrayList<>();

    /**
     * Device sinks assigned to this zone.
     */
    @Assoc(fkThere = "zoneid=id")
    protected List<AamZoneSink> zoneSinks = new ArrayList<>();

    /**
     * Builds a fresh converter on every call and maps the stored type code to its matching
     * constant.
     */
    public NetspkEAamZoneType getTypeEnum() {
        EnumConverterBase<NetspkEAamZoneType> enumConverterBase = new EnumConverterBase<NetspkEAamZoneType>(
                NetspkEAamZoneType.class);
        return enumConverterBase.convertToEntityAttribute(this.type);
    }

    /**
     * Stores only the enum's code, so a later getTypeEnum returns the same constant; a null
     * argument throws NullPointerException, unlike MediaNetSource, which stores null.
     */
    public void setTypeEnum(NetspkEAamZoneType typeEnum) {
        this.type = typeEnum.getCode();
    }
}
