/*
 * Implements the router number contract over one shared Relation mapping. Lookups filter by field
 * values, and the highest number comes from a raw SQL query.
 */
package com.dortedex.aam.admin.orm.dao.telephony;

import com.dortedex.aam.admin.db.model.sub.CctRoutersNumber;

import cz.nn.common.basic.data.NeedOneUtil;
import cz.nn.netspeaker.common.gen.enums.CcEDestType;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;
import cz.nn.nnmapper.RsCommand;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CctRouterNumberDaoImpl implements CctRouterNumberDao {

    @Autowired
    private DSConf dsConf;

    /**
     * Built once per bean and reused by every method, with rows addressed under the alias crn.
     */
    Relation<CctRoutersNumber> relation = new Relation<>(CctRoutersNumber.class).withNonInsertableNulls().withAlias("crn");

    @Override
    public void saveCctRouterNumber(CctRoutersNumber cctRoutersNumber) {
        relation.save(dsConf, cctRoutersNumber);
    }

    @Override
    public CctRoutersNumber findByUserId(Integer userId) {
        // Matches only rows whose destination type is the USER code and whose destId equals
        // userId. Map.of throws NullPointerException for a null userId before any query runs.
        return NeedOneUtil.getJustOne(relation.loadManyByFields(dsConf, Map.of(
                "destType", CcEDestType.USER.getCode(),
                "destId", userId
        )), CctRoutersNumber.class);
    }

    @Override
    public CctRoutersNumber findByPhoneNumber(String number) {
        return NeedOneUtil.getJustOne(relation.loadManyByFields(dsConf, Map.of(
                "prefixnum", number
        )), CctRoutersNumber.class);
    }

    /**
     * The regex filter skips values such as '12a', so the cast never meets letters. With no
     * matching rows, MAX yields NULL, and a digit string beyond integer range makes the cast fail.
     */
    @Override
    public Integer findTopPhoneNumber() {
        // highest purely numeric prefix number
        return RsCommand.selectOneScalar(dsConf, Integer.class,
                "select MAX(CAST(coalesce(prefixnum, '0') AS integer)) from cct_routers_number where prefixnum is not null and prefixnum ~ '^\\d+$'");
    }

    @Override
    public void delete(Integer id) {
        relation.deleteOneById(dsConf, id);
    }
}
