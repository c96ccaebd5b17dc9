/*
 * Holds the installation-wide settings row, whose id is passed in rather than generated. dnsadv,
 * dnsinstance, firstweekday, wsaccess, wshost and wsport are all boxed, so an unset column reads
 * as null.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of aam_global_prop, a table with a single row.
 */
@Getter
@Setter
@ToString
public class AamGlobalPropBase {

    @Id(type = IdType.PASSED)
    protected Integer id;
    /**
     * Equals the uuid of the private leader device.
     */
    protected UUID uuid;
    protected Integer dnsadv;
    protected String dnsinstance;
    protected Integer firstweekday;
    protected Integer wsaccess;
    protected String wshost;
    protected Integer wsport;
}
