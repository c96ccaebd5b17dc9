/*
 * Wraps the single-row global properties table with one unaliased relation used for both reads and
 * writes. No state is kept between calls, which is why invalidateCache has nothing to clear.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamGlobalProp;
import com.dortedex.aam.admin.error.ServerExceptionCodes;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.ExceptionCodesUtils;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import java.util.List;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

@Component
public class AamGlobalPropDaoImpl implements AamGlobalPropDao {

    private final DSConf dsConf;

    private final Relation<AamGlobalProp> relation = new Relation<>(AamGlobalProp.class);

    public AamGlobalPropDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    /**
     * Read from the database on each call, so a caller's changes never outlive its transaction. A
     * row count other than one throws ONE_RECORD_AAM_GLOBAL_PROP with status 500.
     */
    @Override
    public AamGlobalProp getAamGlobalProp() {
        List<AamGlobalProp> all = relation.loadManyAll(dsConf);
        // Zero rows and several rows fail alike, and the count goes into the error. Example: two
        // stored rows raise ONE_RECORD_AAM_GLOBAL_PROP carrying 2.
        if (all.size() != 1) {
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(
                    ServerExceptionCodes.ONE_RECORD_AAM_GLOBAL_PROP,
                    HttpStatus.INTERNAL_SERVER_ERROR.value(), all.size()));
        }
        return all.get(0);
    }

    @Override
    public void saveAamGlobalProp(AamGlobalProp aamGlobalProp) {
        // Saves whatever entity is passed; the single-row rule is checked only when reading.
        relation.save(dsConf, aamGlobalProp);
    }

    /**
     * Nothing is cached.
     */
    @Override
    public void invalidateCache() {
    }
}
