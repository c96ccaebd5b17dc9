package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.MsgbtChan;

import java.util.List;

/**
 * Message channels to the devices (msgbt_chan): 0 = TCP, 1 = TLS.
 */
public interface MsgbtChanDao {
    /**
     * The TCP channel (lowest id) with its TCP server; NoRecordException when there is none.
     */
    MsgbtChan getMsgbtChan();
    /**
     * Saves the channel and, when loaded, its TCP server.
     */
    void saveMsgbtChan(MsgbtChan msgbtChan);
    /**
     * Both channels ordered by id; 500 AxisErrorException unless there are exactly two.
     */
    List<MsgbtChan> getMsgbtChans();
    /**
     * Saves the channel row only.
     */
    void saveMsgbtChan2(MsgbtChan msgbtChan);
}
