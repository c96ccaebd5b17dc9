/*
 * Message channel row extended with its one-to-one TCP server, so callers read the channel and
 * server settings from one object.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.MsgbtChanBase;

import cz.nn.nnmapper.Assoc;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class MsgbtChan extends MsgbtChanBase {

    /**
     * The TCP server of this channel; it shares the channel's id.
     */
    @Assoc(fkThere = "id=id")
    protected MsgbtLlTcpsrv msgbtLlTcpsrv;
}
