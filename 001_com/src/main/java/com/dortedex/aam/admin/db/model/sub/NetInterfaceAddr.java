/*
 * Interface address row linked upward to its interface and downward to its type assignments. Each
 * assignment leads on to an address type whose code NetInterfaceAddrType converts to an enum.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.NetInterfaceAddrBase;

import cz.nn.nnmapper.Assoc;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class NetInterfaceAddr extends NetInterfaceAddrBase {

    /**
     * Resolved through this row's own interfaceid column.
     */
    @Assoc(fkHere = "interfaceid")
    protected NetInterface netInterface;

    /**
     * Type assignments of this address; filled only by the full read.
     */
    @Assoc(fkThere = "addrid=id")
    protected List<NetInterfaceAddrAssign> netInterfaceAddrAssign = new ArrayList<>();
}
