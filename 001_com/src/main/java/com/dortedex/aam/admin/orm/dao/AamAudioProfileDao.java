/*
 * Reads audio profiles, with an option to leave out PCM profiles.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamAudioProfile;

import java.util.List;

public interface AamAudioProfileDao {

    /**
     * nonPcm true lists only profiles that are not PCM; null or false lists all.
     */
    List<AamAudioProfile> getProfiles(Boolean nonPcm);
}
