/*
 * Answers each port question with one SQL statement built on the USED_PORTS common table
 * expression. That expression turns every configured port, and the engine's foreign reports, into
 * intervals (port, size); for example, an RTP interface with udpfrom 10000 and udpto 10009 becomes
 * one interval of size 10. Both suggest methods scan candidates with generate_series and take the
 * lowest one that overlaps no used interval. getClashPorts lists the used intervals that meet the
 * requested one. Every parameter map must start from usedParams, because USED_PORTS binds the
 * owner codes it sets.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.api.json.ClashPortJson;
import com.dortedex.aam.admin.api.json.PortJson;

import cz.nn.common.persistence.enums.EnumAccessorUtil;
import cz.nn.netspeaker.common.gen.enums.NetEAddrRangeType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamPortOwner;
import cz.nn.netspeaker.common.gen.enums.SipEMsgTransport;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class PortFuncDaoImpl implements PortFuncDao {

    /**
     * These protocol numbers are written into the protocol column of the used rows and compared
     * with :protocol.
     */
    private static final int IP_TCP = 6;
    private static final int IP_UDP = 17;
    /**
     * Owner code of used ports that belong to no NetspkEAamPortOwner; never excluded as "own".
     */
    private static final int OTHER_OWNER = -1;
    /**
     * First candidate port for SIP owners in suggestPort.
     */
    private static final int SIP_DEFAULT_PORT = 5060;
    /**
     * Start port for non-SIP owners when no PORT range exists.
     */
    private static final int DEFAULT_START_PORT = 1024;

    /**
     * Every used port as (protocol, port, size, owner, ownerid). Ports the engine reports as this
     * system's own are already in the configuration tables, so only foreign ones are added.
     */
    private static final String USED_PORTS = "with used(protocol, port, size, owner, ownerid) as ("
            + " select " + IP_TCP + ", tcp_port, 1, :sipOwner, port from sip_stack_cfg where tcp_enable and tcp_port > 0"
            + " union all select " + IP_UDP + ", udp_port, 1, :sipOwner, port from sip_stack_cfg where udp_enable and udp_port > 0"
            + " union all select " + IP_TCP + ", tls_port, 1, :sipOwner, port from sip_stack_cfg where tls_enable and tls_port > 0"
            + " union all select " + IP_UDP + ", udpfrom, udpto - udpfrom + 1, :otherOwner, virtaddr from media_rtp_interface"
            + " where udpfrom > 0 and udpto >= udpfrom"
            + " union all select " + IP_UDP + ", port, 1, :rtpOwner, id from aam_rtp_source where port > 0"
            + " union all select " + IP_TCP + ", tcpport, 1, :otherOwner, id from net_web_proxy where tcpenable and tcpport > 0"
            + " union all select " + IP_TCP + ", tlsport, 1, :otherOwner, id from net_web_proxy where tlsenable and tlsport > 0"
            + " union all select " + IP_TCP + ", t.cfg_port, 1, :otherOwner, t.id from msgbt_ll_tcpsrv t"
            + " join msgbt_chan c on c.id = t.id where c.cfg_enable and t.cfg_port > 0"
            + " union all select protocol, port, greatest(coalesce(\"range\", 1), 1), :otherOwner, id from net_ip_port_stat"
            + " where own is not true and port > 0) ";

    /**
     * True when a used port of the protocol overlaps p..p+range-1.
     */
    private static final String OVERLAPS = "exists(select 1 from used u where u.protocol = :protocol"
            + " and u.port <= p + :range - 1 and u.port + u.size - 1 >= p)";

    private final NamedParameterJdbcTemplate jdbc;

    public PortFuncDaoImpl(NamedParameterJdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    @Override
    public PortJson suggestPort(SipEMsgTransport protocol, NetspkEAamPortOwner portOwner, Integer range) {
        // A missing or non-positive range counts as 1, so null, 0 and -3 all ask for a single
        // port.
        int size = range == null || range < 1 ? 1 : range;
        Map<String, Object> params = usedParams();
        params.put("protocol", ipProtocol(protocol));
        params.put("range", size);
        params.put("portType", NetEAddrRangeType.PORT.getCode());
        params.put("sipStart", SIP_DEFAULT_PORT);
        params.put("defaultStart", DEFAULT_START_PORT);
        // Bound as a boolean so that the SQL case expression chooses the start port.
        params.put("isSip", portOwner == NetspkEAamPortOwner.SIP);
        // SIP owners start at 5060; the others at the base of the PORT range.
        String sql = USED_PORTS + "select p from generate_series(case when :isSip then :sipStart else coalesce("
                + "(select cast(base as integer) from net_addr_range where type = :portType order by id limit 1),"
                + " :defaultStart) end, 65536 - :range) p where not " + OVERLAPS + " order by p limit 1";
        // The series stops at 65536 - range so that the last block still ends at 65535; with range
        // 4 the last p is 65532. If only 5061 is used, then with range 2 the candidates 5060 and
        // 5061 overlap it and 5062 is returned. When no block is free the list is empty and the
        // port is null.
        List<Integer> ports = jdbc.queryForList(sql, params, Integer.class);
        // The returned size is the normalized range, even when no port was found.
        return new PortJson(ports.isEmpty() ? null : ports.get(0), size);
    }

    @Override
    public PortJson suggestNetUDPPort() {
        Map<String, Object> params = usedParams();
        params.put("protocol", IP_UDP);
        params.put("range", 1);
        params.put("portType", NetEAddrRangeType.PORT.getCode());
        // Only base..base+size-1 of the lowest-id PORT range is scanned; for example, base 20000
        // and size 100 scan 20000..20099. With no PORT range the join yields no rows, so the port
        // is null.
        String sql = USED_PORTS + "select p from (select cast(base as integer) b, size s from net_addr_range"
                + " where type = :portType order by id limit 1) r, generate_series(r.b, r.b + r.s - 1) p"
                + " where not " + OVERLAPS + " order by p limit 1";
        List<Integer> ports = jdbc.queryForList(sql, params, Integer.class);
        return new PortJson(ports.isEmpty() ? null : ports.get(0), 1);
    }

    @Override
    public List<ClashPortJson> getClashPorts(SipEMsgTransport protocol, Integer ownerId, NetspkEAamPortOwner portOwner,
                                             Integer port, Integer range) {
        Map<String, Object> params = usedParams();
        params.put("protocol", ipProtocol(protocol));
        // The range is normalized as in suggestPort. The port is bound as given, so with a null
        // port every comparison is unknown and no row clashes.
        params.put("range", range == null || range < 1 ? 1 : range);
        params.put("port", port);
        params.put("owner", portOwner == null ? OTHER_OWNER : portOwner.getCode());
        params.put("ownerId", ownerId);
        // Only the caller's own entry is dropped: owner and ownerid must both match. is not
        // distinct from lets a null ownerId match a null ownerid, and the cast gives the possibly
        // null parameter a type.
        String sql = USED_PORTS + "select u.port, u.size, u.owner, u.ownerid from used u where u.protocol = :protocol"
                + " and u.port <= :port + :range - 1 and u.port + u.size - 1 >= :port"
                + " and not (u.owner = :owner and u.ownerid is not distinct from cast(:ownerId as integer))"
                + " order by u.port";
        return jdbc.query(sql, params, (rs, rowNum) -> {
            ClashPortJson clash = new ClashPortJson();
            clash.setPort(rs.getInt("port"));
            clash.setRange(rs.getInt("size"));
            clash.setPortOwner(EnumAccessorUtil.getEnum(NetspkEAamPortOwner.class, rs.getInt("owner")));
            // JDBC getInt returns 0 for a SQL null ownerid.
            clash.setOwnerId(rs.getInt("ownerid"));
            return clash;
        });
    }

    /**
     * Sets the owner codes that USED_PORTS binds in every query. Callers add their own parameters
     * to the returned mutable map.
     */
    private static Map<String, Object> usedParams() {
        Map<String, Object> params = new HashMap<>();
        params.put("sipOwner", NetspkEAamPortOwner.SIP.getCode());
        params.put("rtpOwner", NetspkEAamPortOwner.RTP_ENDPOINT.getCode());
        params.put("otherOwner", OTHER_OWNER);
        return params;
    }

    /**
     * UDP is IP protocol 17; TCP and TLS (which runs over TCP) are 6.
     */
    private static int ipProtocol(SipEMsgTransport protocol) {
        // Any value other than UDP, null included, maps to TCP.
        return protocol == SipEMsgTransport.UDP ? IP_UDP : IP_TCP;
    }
}
