/*
 * Maps one msgbt_ll_tcpsrv row, keyed by the same id as its channel, so the key is passed in
 * rather than generated; Lombok supplies accessors and toString.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of msgbt_ll_tcpsrv: the TCP listener of a message channel (id = msgbt_chan.id). A port
 * of 0 means none is configured.
 */
@Getter
@Setter
@ToString
public class MsgbtLlTcpsrvBase {

    @Id(type = IdType.PASSED)
    protected Integer id;
    protected Integer cfg_port;
    protected Boolean cfg_tls_on;
    protected Integer cfg_tls_certid;
}
