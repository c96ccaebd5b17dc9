/*
 * Declares looking up the opening hours of a prop, and saving or deleting them by id.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.DbItfOpeningHours;

import java.util.Optional;

public interface DbItfOpeningHoursDao {

    Optional<DbItfOpeningHours> getForProp(Integer propId);

    void save(DbItfOpeningHours dbItfOpeningHours);

    void delete(int id);
}
