/*
 * Links a port, keyed by a caller-supplied virtual address, to its router (routerid) and its
 * property set (propertiesid).
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of cct_ports. The id is the virtual address of the port (ps_virt_addr.virtaddr).
 */
@Getter
@Setter
@ToString
public class CctPortsBase {

    @Id(type = IdType.PASSED)
    protected Integer id;
    protected Integer routerid;
    protected Integer propertiesid;
}
