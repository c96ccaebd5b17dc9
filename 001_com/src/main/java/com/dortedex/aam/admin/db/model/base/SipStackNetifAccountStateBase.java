/*
 * Plain state record whose id and nodeid both carry the mapper's PASSED id annotation, beside
 * integer counters and a registration status; Lombok generates getters, setters and toString.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class SipStackNetifAccountStateBase {

    @Id(type = IdType.PASSED)
    protected Integer id;

    @Id(type = IdType.PASSED)
    protected Integer nodeid;

    protected int statecounter;

    protected int state;

    protected int error;

    protected String regStatus;
}
