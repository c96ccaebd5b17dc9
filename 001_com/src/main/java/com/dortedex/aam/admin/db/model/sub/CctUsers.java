/*
 * CCT user row extended with the router number that dials it, so callers read the user and its
 * dialling number as one object.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.CctUsersBase;

import cz.nn.nnmapper.Assoc;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class CctUsers extends CctUsersBase {

    /**
     * The router number that dials this user (cct_routers_number.dest_id = cct_users.id).
     */
    @Assoc(fkThere = "destId=id")
    protected CctRoutersNumber cctRouterNumber;
}
