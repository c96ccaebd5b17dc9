/*
 * Turns sink statistics rows into JSON through one shared converter and hands resets straight to
 * SinkStatDao. The single-sink reset reads the row first, so a sink without statistics is rejected
 * before any reset runs. The all-sinks reset names no sink, so it has nothing to check.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.ResetSinkstatJson;
import com.dortedex.aam.admin.api.json.SinkstatJson;
import com.dortedex.aam.admin.db.model.sub.AamDevSinkStat;
import com.dortedex.aam.admin.orm.dao.SinkStatDao;
import com.dortedex.aam.admin.util.EnumAUtil;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamStreamType;

import java.util.List;
import java.util.function.Function;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SinkstatServiceImpl implements SinkstatService {

    /**
     * Copies field for field; only the stored stream type code is converted, through EnumAUtil,
     * into NetspkEAamStreamType. Both reads use it, so one sink and the list come back in the same
     * shape.
     */
    private static final Function<AamDevSinkStat, SinkstatJson> TO_JSON = stat -> {
        SinkstatJson sinkstatJson = new SinkstatJson();
        sinkstatJson.setSinkid(stat.getSinkid());
        sinkstatJson.setNodeid(stat.getNodeid());
        sinkstatJson.setSourceid(stat.getSourceid());
        sinkstatJson.setUpdatetime(stat.getUpdatetime());
        sinkstatJson.setAvrdelay(stat.getAvrdelay());
        sinkstatJson.setCorrection(stat.getCorrection());
        sinkstatJson.setGain(stat.getGain());
        sinkstatJson.setIpaddr(stat.getIpaddr());
        sinkstatJson.setLatency(stat.getLatency());
        sinkstatJson.setLost(stat.getLost());
        sinkstatJson.setMute(stat.getMute());
        sinkstatJson.setOverrun(stat.getOverrun());
        sinkstatJson.setResync(stat.getResync());
        sinkstatJson.setRx(stat.getRx());
        sinkstatJson.setUnderrun(stat.getUnderrun());
        sinkstatJson.setStreamType(EnumAUtil.getEnum(NetspkEAamStreamType.class, stat.getStream_type()));
        return sinkstatJson;
    };

    private final SinkStatDao sinkStatDao;

    public SinkstatServiceImpl(SinkStatDao sinkStatDao) {
        this.sinkStatDao = sinkStatDao;
    }

    @Override
    @Transactional
    public void resetSinkstat(Integer sinkId, ResetSinkstatJson resetSinkstatJson) {
        // Existence check; the row that is read is thrown away.
        sinkStatDao.getSinkstat(sinkId);
        sinkStatDao.resetSinkstat(sinkId, resetSinkstatJson);
    }

    @Override
    public void resetAllSinkstats(ResetSinkstatJson resetSinkstatJson) {
        sinkStatDao.resetAllSinkstats(resetSinkstatJson);
    }

    @Override
    public SinkstatJson getSinkstat(Integer sinkId) {
        return TO_JSON.apply(sinkStatDao.getSinkstat(sinkId));
    }

    @Override
    public List<SinkstatJson> getSinkstats() {
        // One JSON per row, in the order the DAO returns them; with no statistics the list is
        // empty.
        return sinkStatDao.getSinkstats().stream().map(TO_JSON).toList();
    }
}
