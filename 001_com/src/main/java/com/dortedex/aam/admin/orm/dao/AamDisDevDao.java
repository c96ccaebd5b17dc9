package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.apiweb.v1.controller.device.MissingItem;
import com.dortedex.aam.admin.db.model.sub.AamDevAll;
import com.dortedex.aam.admin.util.ObjectFilter;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Discovered devices, read together with their assigned aam_dev row.
 */
public interface AamDisDevDao {
    /**
     * Throws AxisErrorException with status 404 when no device has the MAC.
     */
    AamDevAll getDevice(String mac);

    /**
     * Page of the devices (SIP microphones left out) that meet every given criterion; a null
     * criterion or false withoutZones is not applied. filter conditions use the alias da; query
     * matches part of name, MAC, IP address or product name, case-insensitive; withoutZones keeps
     * devices with no sink in a zone; missingItem keeps devices without an IP address or without a
     * sink that receives a stream. Sortable by name, ipaddr, stringid and type.
     */
    Page<AamDevAll> getDevices(Pageable pageable, ObjectFilter filter, String query, List<Integer> statuses,
                               boolean withoutZones, MissingItem missingItem);
}
