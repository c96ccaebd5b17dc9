/*
 * Links an interface address to one address type, found through this row's addrtypeid;
 * NetInterfaceAddrType then turns that type's code into an enum.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.NetInterfaceAddrAssignBase;

import cz.nn.nnmapper.Assoc;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class NetInterfaceAddrAssign extends NetInterfaceAddrAssignBase {

    @Assoc(fkHere = "addrtypeid")
    protected NetInterfaceAddrType netInterfaceAddrType;
}
