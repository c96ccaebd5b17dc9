/*
 * Declares data access for zone-to-accessory links: listing by zone or accessory ids, saving,
 * deleting.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamZoneAccessory;

import java.util.List;

public interface AamZoneAccessoryDao {
    List<AamZoneAccessory> getByZone(Integer zoneId);
    void save(AamZoneAccessory aamZoneAccessory);
    void delete(Integer id);
    List<AamZoneAccessory> listByAccessoryIds(List<Integer> accessoryIds);
}
