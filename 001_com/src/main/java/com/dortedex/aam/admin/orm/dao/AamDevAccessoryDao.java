/*
 * Declares storage operations for device accessories: save, list, lookup by accessory id or owning
 * device id, and delete by id. Its one default method narrows a type query by passing no
 * assignment flag.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamDevAccessory;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamAccessoryType;

import java.util.List;

public interface AamDevAccessoryDao {
    void save(AamDevAccessory aamDevAccessory);

    List<AamDevAccessory> findAll();

    default List<AamDevAccessory> findAllByTypes(NetspkEAamAccessoryType[] types) {
        return findAllByTypesAndAssigned(types, null);
    }

    List<AamDevAccessory> findAllByTypesAndAssigned(NetspkEAamAccessoryType[] types, Boolean assigned);

    AamDevAccessory findById(Integer accessoryId);

    AamDevAccessory findByDevId(Integer devId);

    void deleteById(Integer accessoryId);
}
