/*
 * Maps one msgbt_chan row: a fixed key and its enable flag, with Lombok generating getters,
 * setters and toString.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of msgbt_chan: a message channel to the devices. Row 0 is the TCP channel, row 1 the
 * TLS channel.
 */
@Getter
@Setter
@ToString
public class MsgbtChanBase {

    @Id(type = IdType.PASSED)
    protected Integer id;
    protected Boolean cfgEnable;
}
