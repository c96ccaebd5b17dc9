/*
 * Maps one net_addr_container row with a key generated on insert; ownertype and ownerid together
 * name the owning object, and ranges point back to this id through net_addr_range.containerid.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of net_addr_container: a set of address ranges owned by an object
 * {NetEAddrContainerOwnerType}, e.g. the multicast ranges of the site prop.
 */
@Getter
@Setter
@ToString
public class NetAddrContainerBase {

    @Id(type = IdType.IDENTITY)
    protected Integer id;
    protected Integer ownertype;
    protected Integer ownerid;
}
