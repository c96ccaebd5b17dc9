/*
 * Lists a node's address assignments with their types, and adds or removes single assignments.
 * Reads go through a Relation that maps nias to the assignment and niat to its type. Writes bypass
 * the mapper and run plain SQL through RsCommand, so they set no ids.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.NetInterfaceAddrAssign;
import com.dortedex.aam.admin.db.model.sub.NetInterfaceAddrType;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;
import cz.nn.nnmapper.RsCommand;
import cz.nn.nnmapper.ToOnePrim;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NetInterfaceAddrAssignDaoImpl implements NetInterfaceAddrAssignDao {

    @Autowired
    private DSConf dsConf;

    private final Relation<NetInterfaceAddrAssign> relation = new Relation<>(NetInterfaceAddrAssign.class)
            .withAlias("nias")
            .withJoins(new ToOnePrim<>(NetInterfaceAddrType.class).withAlias("niat"));

    @Override
    public List<NetInterfaceAddrAssign> getAssignedInterfaces(int nodeId) {
        // The left join keeps an assignment even when no type row matches it. Ordering by nias.id
        // gives a stable list.
        return relation.selectMany(dsConf,
                "left join net_interface_addr_type niat on niat.id = nias.addrtypeid where nias.nodeid = :nodeId order by nias.id",
                Map.of("nodeId", nodeId));
    }

    @Override
    public void assign(Integer addrTypeId, Integer addrId, int nodeId) {
        // The on conflict clause over (nodeid, addrtypeid, addrid) turns a repeated assignment
        // into a no-op. It needs a unique constraint over exactly those three columns.
        RsCommand.execute(dsConf,
                "insert into net_interface_addr_assign (addrid, addrtypeid, nodeid) values (:addrId, :addrTypeId, :nodeId) "
                        + "on conflict (nodeid, addrtypeid, addrid) do nothing",
                Map.of("addrId", addrId, "addrTypeId", addrTypeId, "nodeId", nodeId));
    }

    @Override
    public void unassign(Integer addrTypeId, Integer addrId, int nodeId) {
        // Deletes by all three columns, so only that exact triple is removed; other types or nodes
        // using the same address keep theirs.
        RsCommand.execute(dsConf,
                "delete from net_interface_addr_assign where addrid = :addrId and addrtypeid = :addrTypeId and nodeid = :nodeId",
                Map.of("addrId", addrId, "addrTypeId", addrTypeId, "nodeId", nodeId));
    }
}
