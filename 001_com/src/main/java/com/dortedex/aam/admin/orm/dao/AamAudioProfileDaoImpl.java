/*
 * Loads audio profiles through an nnmapper Relation aliased "aap", filtering on the pcm column
 * when asked. The results are ordered by id in both cases.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamAudioProfile;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class AamAudioProfileDaoImpl implements AamAudioProfileDao {

    /**
     * The alias "aap" is used by the filter in getProfiles.
     */
    private static final Relation<AamAudioProfile> RELATION = new Relation<>(AamAudioProfile.class).withAlias("aap");

    /**
     * The data source configuration that every query of this class uses.
     */
    private final DSConf dsConf;

    public AamAudioProfileDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public List<AamAudioProfile> getProfiles(Boolean nonPcm) {
        // The pcm flag is a column of the table only; the model does not carry it.
        if (Boolean.TRUE.equals(nonPcm)) {
            // The named parameter pcm is bound to false, so only non-PCM rows are returned.
            return RELATION.selectMany(dsConf, "where aap.pcm = :pcm order by aap.id", Map.of("pcm", false));
        }
        // Used for both null and false, so both return every profile.
        return RELATION.selectMany(dsConf, "order by aap.id");
    }
}
