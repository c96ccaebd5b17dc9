package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.MsgbtLlTcpsrvBase;

import lombok.ToString;

/**
 * Extends properties from {@link MsgbtLlTcpsrvBase}.
 */
@ToString(callSuper = true)
public class MsgbtLlTcpsrv extends MsgbtLlTcpsrvBase {
}
