/*
 * Maps one ps_port_info row, keyed by the virtaddr of its virtual port, so the key is passed in
 * rather than generated.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of ps_port_info: the state of a virtual port, written by the engine.
 */
@Getter
@Setter
@ToString
public class PsPortInfoBase {

    @Id(type = IdType.PASSED)
    protected Integer virtaddr;
    protected Integer stateattr;
}
