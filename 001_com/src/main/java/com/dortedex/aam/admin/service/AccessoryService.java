/*
 * Contract for reading, listing by type, partially updating and deleting accessories, and for
 * requesting an identify command for an accessory; results are returned as AccessoryJson.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.AccessoryJson;
import com.dortedex.aam.admin.apiweb.v1.controller.accessories.AccessoryUpdateData;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamAccessoryType;

import java.util.List;

public interface AccessoryService {

    AccessoryJson getOne(int accessoryId);

    List<AccessoryJson> getAccessories(
            NetspkEAamAccessoryType[] types
    );

    AccessoryJson update(Integer accessoryId, AccessoryUpdateData data);

    void delete(Integer accessoryId);

    void identifyAccessory(Integer accessoryId, Integer duration);


}
