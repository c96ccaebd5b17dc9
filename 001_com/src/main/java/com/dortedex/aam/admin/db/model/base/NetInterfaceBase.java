/*
 * Maps one net_interface row, tied to its node by nodeid; valid is a primitive boolean, so an
 * unset value reads as false rather than null.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of net_interface: a network interface of a node, reported by the engine.
 */
@Getter
@Setter
@ToString
public class NetInterfaceBase {

    @Id(type = IdType.IDENTITY)
    protected Integer id;
    protected Integer nodeid;
    protected String name;
    protected boolean valid;
}
