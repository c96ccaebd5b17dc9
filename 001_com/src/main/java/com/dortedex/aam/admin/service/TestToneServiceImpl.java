/*
 * Turns a test-tone request into one new maintenance row for the engine to pick up; the call
 * writes and returns, without waiting for or reading any result.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.TestToneData;
import com.dortedex.aam.admin.db.model.sub.AamMaintenance;
import com.dortedex.aam.admin.orm.dao.AamDevSinkDao;
import com.dortedex.aam.admin.orm.dao.AamMaintenanceDao;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamCommand;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamCommandState;

import org.springframework.stereotype.Service;

@Service
public class TestToneServiceImpl implements TestToneService {

    private final AamMaintenanceDao aamMaintenanceDao;
    private final AamDevSinkDao aamDevSinkDao;

    public TestToneServiceImpl(AamMaintenanceDao aamMaintenanceDao, AamDevSinkDao aamDevSinkDao) {
        this.aamMaintenanceDao = aamMaintenanceDao;
        this.aamDevSinkDao = aamDevSinkDao;
    }

    @Override
    public void createCommand(TestToneData data) {
        // the engine's answers are reported with the sink's device, so the sink must exist
        aamDevSinkDao.getAamDevSink(data.getSinkId());
        AamMaintenance aamMaintenance = new AamMaintenance();
        aamMaintenance.setCommand(NetspkEAamCommand.TEST_TONE.getCode());
        // A new command starts in RUN and is not marked for removal.
        aamMaintenance.setState(NetspkEAamCommandState.RUN.getCode());
        aamMaintenance.setRemove(false);
        aamMaintenance.setInt1(data.getSinkId());
        aamMaintenance.setInt2(data.isPlay() ? 1 : 0);
        // One row per call, so a repeated request queues another command.
        aamMaintenanceDao.create(aamMaintenance);
    }
}
