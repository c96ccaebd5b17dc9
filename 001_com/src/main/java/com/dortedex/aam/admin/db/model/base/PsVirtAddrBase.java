/*
 * Maps one ps_virt_addr row; here virtaddr is generated on insert, and ps_port_info reuses that
 * value as its own key.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of ps_virt_addr: a virtual port. Its virtaddr is the id of a SIP server or paging port.
 */
@Getter
@Setter
@ToString
public class PsVirtAddrBase {

    @Id(type = IdType.IDENTITY)
    protected Integer virtaddr;
    protected String name;
    protected Integer protocolstackid;
}
