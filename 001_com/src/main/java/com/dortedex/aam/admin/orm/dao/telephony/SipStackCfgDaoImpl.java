/*
 * Backs the SIP stack configuration DAO with two relations over the same table. A plain one,
 * aliased ssc, serves the id operations and the filters. The second one also maps the joined
 * ps_virt_addr row as alias pva. Only loadMany uses the joined relation, and it writes the join
 * itself with the same aliases that the relation declares.
 */
package com.dortedex.aam.admin.orm.dao.telephony;

import com.dortedex.aam.admin.db.model.sub.PsVirtAddr;
import com.dortedex.aam.admin.db.model.sub.SipStackCfg;

import cz.nn.netspeaker.common.gen.enums.SipStackECfgType;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;
import cz.nn.nnmapper.ToOnePrim;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SipStackCfgDaoImpl implements SipStackCfgDao {

    @Autowired
    private DSConf dsConf;

    /**
     * Null columns are left out of an insert so that their database defaults apply.
     */
    private final Relation<SipStackCfg> relation = new Relation<>(SipStackCfg.class)
            .withNonInsertableNulls().withAlias("ssc");

    /**
     * The pva alias has to match the join written in loadMany, where ssc.port is matched to
     * pva.virtaddr.
     */
    private final Relation<SipStackCfg> relationVirtAddr = new Relation<>(SipStackCfg.class)
            .withAlias("ssc")
            .withJoins(new ToOnePrim<>(PsVirtAddr.class).withAlias("pva"));

    /**
     * The type is bound by its code, not as the enum constant.
     */
    @Override
    public List<SipStackCfg> loadMany(SipStackECfgType type) {
        // The inner join drops a configuration whose virtual address row is missing.
        return relationVirtAddr.selectMany(dsConf,
                "join ps_virt_addr pva on ssc.port = pva.virtaddr where ssc.type = :type order by ssc.port",
                Map.of("type", type.getCode()));
    }

    @Override
    public SipStackCfg load(Integer port) {
        // The port is the id, and a missing one throws NoRecordException.
        return relation.loadOneById(dsConf, port);
    }

    @Override
    public void save(SipStackCfg sipStackCfg) {
        relation.save(dsConf, sipStackCfg);
    }

    @Override
    public void deleteByPort(Integer port) {
        relation.deleteOneById(dsConf, port);
    }

    @Override
    public List<SipStackCfg> getByUdpPort(Integer udpPort) {
        // The udp_enable test excludes a configuration that has the UDP port set but UDP switched
        // off. E.g. two configurations on 5060, one of them disabled, yield one.
        return relation.selectMany(dsConf, "where ssc.udp_port = :udpPort and ssc.udp_enable = true",
                Map.of("udpPort", udpPort));
    }
}
