/*
 * Holds a station's user (userid), name, class code, owning port and terminal ids, and
 * contactPinfo text. All ids are nullable Integers.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of cct_stations: a terminal of a telephony user, owned by a port and a SIP stack user.
 */
@Getter
@Setter
@ToString
public class CctStationsBase {

    @Id(type = IdType.IDENTITY)
    protected Integer id;
    protected Integer userid;
    protected String name;
    protected Integer stationclass;
    protected Integer ownerPortid;
    protected Integer ownerTerminalid;
    protected String contactPinfo;
}
