/*
 * Serves the read-only address queries; each one begins with INTERFACE_SQL so that every address
 * comes back with its interface. One mapper maps nia to the address and ni to its interface. The
 * full mapper also maps the nias assignments under each address, each with its niat type, so the
 * query text must use these aliases.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.NetInterface;
import com.dortedex.aam.admin.db.model.sub.NetInterfaceAddr;
import com.dortedex.aam.admin.db.model.sub.NetInterfaceAddrAssign;
import com.dortedex.aam.admin.db.model.sub.NetInterfaceAddrType;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;
import cz.nn.nnmapper.ToMany;
import cz.nn.nnmapper.ToOnePrim;
import cz.nn.nnmapper.exception.NoRecordException;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NetInterfaceAddrDaoImpl implements NetInterfaceAddrDao {

    /**
     * The inner join drops an address whose interface row is missing; callers read the interface
     * of every address.
     */
    private static final String INTERFACE_SQL = "join net_interface ni on ni.id = nia.interfaceid ";

    @Autowired
    private DSConf dsConf;

    private final Relation<NetInterfaceAddr> relation = new Relation<>(NetInterfaceAddr.class)
            .withAlias("nia")
            .withJoins(new ToOnePrim<>(NetInterface.class).withAlias("ni"));

    /**
     * Adds to each address its list of assignments (nias), each carrying its type (niat). Only
     * getNetInterfaceAddrFull uses it.
     */
    private final Relation<NetInterfaceAddr> relationFull = new Relation<>(NetInterfaceAddr.class)
            .withAlias("nia")
            .withJoins(
                    new ToOnePrim<>(NetInterface.class).withAlias("ni"),
                    new ToMany<>(NetInterfaceAddrAssign.class).withAlias("nias").withJoins(
                            new ToOnePrim<>(NetInterfaceAddrType.class).withAlias("niat")));

    @Override
    public List<NetInterfaceAddr> getNetInterfaces(int nodeId) {
        // An address with nodeid 5 is returned for node 5 only, while one with a null nodeid is
        // returned for every node.
        return relation.selectMany(dsConf,
                INTERFACE_SQL + "where (nia.nodeid = :nodeId or nia.nodeid is null) order by nia.id",
                Map.of("nodeId", nodeId));
    }

    @Override
    public List<NetInterfaceAddr> getNetInterfaces() {
        return relation.selectMany(dsConf, INTERFACE_SQL + "order by nia.id");
    }

    @Override
    public List<NetInterfaceAddr> getNetInterfaceAddrFull() {
        // The left joins keep addresses that have no assignment. Ordering by nia.id and then
        // nias.id keeps each address's rows adjacent and its assignments in id order.
        return relationFull.selectMany(dsConf, INTERFACE_SQL
                + "left join net_interface_addr_assign nias on nias.addrid = nia.id "
                + "left join net_interface_addr_type niat on niat.id = nias.addrtypeid "
                + "order by nia.id, nias.id");
    }

    @Override
    public NetInterfaceAddr getNetInterfaceAddrByIp(String ipaddr) {
        // An address whose interface row is missing is not found here, because INTERFACE_SQL is an
        // inner join.
        return relation.selectOne(dsConf, INTERFACE_SQL + "where nia.ipaddr = :ipaddr", Map.of("ipaddr", ipaddr));
    }

    /**
     * Takes the first matching row. Because false sorts before true, for example an own address
     * with nias.id 9 comes before a shared one with nias.id 2.
     */
    @Override
    public NetInterfaceAddr getNetInterfaceAssigned(int nodeId, int addrTypeId) {
        // An address given to every node is taken only when the node has no address of its own.
        List<NetInterfaceAddr> addrs = relation.selectMany(dsConf, INTERFACE_SQL
                        + "join net_interface_addr_assign nias on nias.addrid = nia.id "
                        + "where nias.nodeid = :nodeId and nias.addrtypeid = :addrTypeId "
                        + "order by nia.nodeid is null, nias.id",
                Map.of("nodeId", nodeId, "addrTypeId", addrTypeId));
        if (addrs.isEmpty()) {
            throw new NoRecordException("No address of type " + addrTypeId + " assigned on node " + nodeId);
        }
        return addrs.get(0);
    }
}
