/*
 * Reads one colour by its id.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamColour;

public interface AamColourDao {

    /**
     * Throws NoRecordException for an unknown colour id.
     */
    AamColour getColor(Integer id);
}
