/*
 * Copies one raw row of the global zone-source listing into a ZoneSourceGlobJson. The source
 * object is built by the caller and passed in ready. Only the zone type and the priority group are
 * computed here; every other field is copied as it stands.
 */
package com.dortedex.aam.admin.mapper;

import com.dortedex.aam.admin.api.json.SourceJson;
import com.dortedex.aam.admin.api.json.SourcePriorityGroup;
import com.dortedex.aam.admin.api.json.ZoneSourceGlobJson;
import com.dortedex.aam.admin.orm.dao.AamPropSourceDao;
import com.dortedex.aam.admin.util.EnumAUtil;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType;

/**
 * Turns a row of the global zone-source list into its JSON form.
 */
public class ZoneSourceGlobMapper {

    /**
     * The priority group is derived from the stored priority.
     */
    public ZoneSourceGlobJson asJson(AamPropSourceDao.ZoneSourceGlobRaw raw, SourceJson source) {
        ZoneSourceGlobJson json = new ZoneSourceGlobJson();
        json.setId(raw.getId());
        json.setSourceId(raw.getSourceId());
        json.setSourceName(raw.getSourceName());
        // Taken from the argument, not from the row; the row's own source id and name are copied
        // separately.
        json.setSource(source);
        json.setZoneId(raw.getZoneId());
        json.setZoneName(raw.getZoneName());
        // The raw zone type is looked up as a NetspkEAamZoneType constant through EnumAUtil.
        json.setZoneType(EnumAUtil.getEnum(NetspkEAamZoneType.class, raw.getZoneType()));
        json.setPriority(raw.getPriority());
        // The raw priority is kept as well, so the JSON carries both the number and its group.
        json.setPriorityGroup(SourcePriorityGroup.priorityGroup(raw.getPriority()));
        json.setPrecedingId(raw.getPrecedingId());
        json.setSchedsCount(raw.getSchedsCount());
        json.setCtrlsCount(raw.getCtrlsCount());
        return json;
    }
}
