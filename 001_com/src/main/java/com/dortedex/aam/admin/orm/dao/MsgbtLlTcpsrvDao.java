/*
 * Contract for reading a channel's TCP listener by its channel id and saving it.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.MsgbtLlTcpsrv;

/**
 * TCP listeners of the message channels (msgbt_ll_tcpsrv), keyed by channel id.
 */
public interface MsgbtLlTcpsrvDao {
    /**
     * Throws NoRecordException when the channel has no listener.
     */
    MsgbtLlTcpsrv getById(Integer id);
    void save(MsgbtLlTcpsrv msgbtLlTcpsrv);
}
