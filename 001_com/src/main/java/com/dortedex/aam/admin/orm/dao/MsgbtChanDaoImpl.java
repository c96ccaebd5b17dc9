/*
 * Reads and saves message channels through two relations on the same table, both aliased mc. One
 * is plain; the other also carries the channel's TCP listener, whose id equals the channel id.
 * getMsgbtChan and saveMsgbtChan use the joined one, so the listener is read and saved with the
 * channel. getMsgbtChans and saveMsgbtChan2 touch channel rows only.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.MsgbtChan;
import com.dortedex.aam.admin.db.model.sub.MsgbtLlTcpsrv;
import com.dortedex.aam.admin.error.ServerExceptionCodes;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.ExceptionCodesUtils;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;
import cz.nn.nnmapper.ToOne;
import cz.nn.nnmapper.exception.NoRecordException;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

@Component
public class MsgbtChanDaoImpl implements MsgbtChanDao {

    @Autowired
    private DSConf dsConf;

    private final Relation<MsgbtChan> relation = new Relation<>(MsgbtChan.class).withAlias("mc");

    private final Relation<MsgbtChan> relationTcpsrv = new Relation<>(MsgbtChan.class)
            .withAlias("mc")
            .withJoins(new ToOne<>(MsgbtLlTcpsrv.class).withAlias("mlt"));

    @Override
    public MsgbtChan getMsgbtChan() {
        // The left join keeps a channel that has no listener. Ordering by id makes the first row
        // the one with the lowest id.
        List<MsgbtChan> chans = relationTcpsrv.selectMany(dsConf,
                "left join msgbt_ll_tcpsrv mlt on mlt.id = mc.id order by mc.id");
        // An empty table becomes NoRecordException instead of an index error on get(0).
        if (chans.isEmpty()) {
            throw new NoRecordException("No msgbt channel");
        }
        return chans.get(0);
    }

    @Override
    public void saveMsgbtChan(MsgbtChan msgbtChan) {
        relationTcpsrv.save(dsConf, msgbtChan);
    }

    @Override
    public List<MsgbtChan> getMsgbtChans() {
        List<MsgbtChan> chans = relation.selectMany(dsConf, "order by mc.id");
        // Example: with one or three rows the error carries that count; exactly two rows pass.
        if (chans.size() != 2) {
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(
                    ServerExceptionCodes.TWO_RECORDS_MSGBT, HttpStatus.INTERNAL_SERVER_ERROR.value(), chans.size()));
        }
        return chans;
    }

    @Override
    public void saveMsgbtChan2(MsgbtChan msgbtChan) {
        relation.save(dsConf, msgbtChan);
    }
}
