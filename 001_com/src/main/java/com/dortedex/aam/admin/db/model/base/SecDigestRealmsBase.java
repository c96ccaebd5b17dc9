/*
 * Maps one sec_digest_realms row; ownerType holds the owner-kind code and ownerId the id in that
 * kind's table, so the pair is read together.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of sec_digest_realms: a digest realm and its owner {SecERealmOwnerType}, e.g. the
 * registrar realm of a SIP server port.
 */
@Getter
@Setter
@ToString
public class SecDigestRealmsBase {

    @Id(type = IdType.IDENTITY)
    protected Integer id;
    protected String realm;
    protected Integer ownerType;
    protected Integer ownerId;
}
