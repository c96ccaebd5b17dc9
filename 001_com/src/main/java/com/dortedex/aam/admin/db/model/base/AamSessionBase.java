/*
 * Row model for the AamSession table, with Lombok generating getters, setters and a no-argument
 * constructor; every column is a nullable Integer and the id is an IDENTITY key.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Class represents table of AamSession
 */
@Getter
@Setter
@NoArgsConstructor
public class AamSessionBase {
    @Id(type = IdType.IDENTITY)
    protected Integer id;
    protected Integer nodeid;
    protected Integer sourceid;
    protected Integer propid;
    protected Integer ownertype;
    protected Integer ownerid;
    protected Integer status;
    protected Integer resultType;
    protected Integer resultId;
}
