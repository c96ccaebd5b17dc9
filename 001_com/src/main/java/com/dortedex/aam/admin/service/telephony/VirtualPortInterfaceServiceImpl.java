/*
 * Keeps the RTP UDP port range and the bound address type of a virtual port. The range lives in
 * the port's media_rtp_interface row, which both methods create on first use with the next free
 * block of DEFAULT_RANGE_SIZE ports. The address type lives in a net_interface_bind row of type
 * SIP_STACK for the port, found and written through findBind. Reading fills the JSON from both
 * rows. Writing merges the given values with the stored ones and validates them before updating
 * the range and the bind.
 */
package com.dortedex.aam.admin.service.telephony;

import com.dortedex.aam.admin.apiweb.v1.controller.sipport.MediaRtpInterfaceJson;
import com.dortedex.aam.admin.db.model.sub.MediaRtpInterface;
import com.dortedex.aam.admin.db.model.sub.NetInterfaceBind;
import com.dortedex.aam.admin.orm.dao.NetIfaceBindDao;
import com.dortedex.aam.admin.orm.dao.NetInterfaceAddrTypeDao;
import com.dortedex.aam.admin.orm.dao.telephony.MediaRtpInterfaceDao;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.netspeaker.common.gen.enums.NetEInterfaceBindType;

import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The range is a media_rtp_interface row of the port, the address type the net_interface_bind row
 * of the SIP stack on that port. Runs in the caller's transaction.
 */
@Slf4j
@Service
@Transactional
public class VirtualPortInterfaceServiceImpl implements VirtualPortInterfaceService {

    /**
     * Default ranges are blocks of this many UDP ports, the first one starting at DEFAULT_UDP_FROM.
     */
    static final int DEFAULT_UDP_FROM = 40000;
    /**
     * With 1000 ports per block the first default range is 40000-40999.
     */
    static final int DEFAULT_RANGE_SIZE = 1000;
    /**
     * Highest valid UDP port, used both to refuse ranges and to decide when the default blocks
     * start over.
     */
    private static final int UDP_PORT_MAX = 65535;

    private final MediaRtpInterfaceDao mediaRtpInterfaceDao;

    private final NetIfaceBindDao netIfaceBindDao;

    private final NetInterfaceAddrTypeDao netInterfaceAddrTypeDao;

    public VirtualPortInterfaceServiceImpl(MediaRtpInterfaceDao mediaRtpInterfaceDao, NetIfaceBindDao netIfaceBindDao,
                                           NetInterfaceAddrTypeDao netInterfaceAddrTypeDao) {
        this.mediaRtpInterfaceDao = mediaRtpInterfaceDao;
        this.netIfaceBindDao = netIfaceBindDao;
        this.netInterfaceAddrTypeDao = netInterfaceAddrTypeDao;
    }

    @Override
    public MediaRtpInterfaceJson getRtpInterface(int portId) {
        MediaRtpInterface rtpInterface = mediaRtpInterfaceDao.findByVirtaddr(portId)
                .orElseGet(() -> createDefault(portId));
        MediaRtpInterfaceJson json = new MediaRtpInterfaceJson();
        json.setUdpFrom(rtpInterface.getUdpfrom());
        json.setUdpTo(rtpInterface.getUdpto());
        // A port without a bind leaves netInterfaceAddrId unset.
        findBind(portId).ifPresent(bind -> json.setNetInterfaceAddrId(bind.getAddrtypeid()));
        return json;
    }

    /**
     * A range outside 1..65535 or with udpFrom above udpTo, or an unknown address type, is refused
     * with 400 and nothing is written.
     */
    @Override
    public void setRtpInterface(int portId, MediaRtpInterfaceJson json) {
        MediaRtpInterface rtpInterface = mediaRtpInterfaceDao.findByVirtaddr(portId)
                .orElseGet(() -> createDefault(portId));
        // Null fields keep the stored values: with 40000-40999 stored and only udpTo 40499 given,
        // the range becomes 40000-40499.
        int udpFrom = json.getUdpFrom() != null ? json.getUdpFrom() : rtpInterface.getUdpfrom();
        int udpTo = json.getUdpTo() != null ? json.getUdpTo() : rtpInterface.getUdpto();
        // Checked on the merged values, so udpFrom 50000 alone against a stored udpTo of 40999 is
        // refused as reversed, and udpFrom 0 is refused as below 1.
        if (udpFrom < 1 || udpTo > UDP_PORT_MAX || udpFrom > udpTo) {
            throw AxisErrorException.reportInvalidValue("rtpInterface",
                    "UDP range " + udpFrom + "-" + udpTo + " must lie within 1-" + UDP_PORT_MAX + " and not be reversed");
        }
        Integer addrTypeId = json.getNetInterfaceAddrId();
        // The id must match one of all the known address types; a null id skips the check and
        // leaves the bind untouched.
        if (addrTypeId != null
                && netInterfaceAddrTypeDao.loadAll().stream().noneMatch(type -> addrTypeId.equals(type.getId()))) {
            throw AxisErrorException.reportInvalidValue("rtpInterface.netInterfaceAddrId", "unknown address type " + addrTypeId);
        }

        // These writes come only after both checks have passed.
        rtpInterface.setUdpfrom(udpFrom);
        rtpInterface.setUdpto(udpTo);
        mediaRtpInterfaceDao.save(rtpInterface);
        if (addrTypeId != null) {
            // An existing bind is updated in place and a missing one is created; both get the
            // SIP_STACK type and this port as object.
            NetInterfaceBind bind = findBind(portId).orElseGet(NetInterfaceBind::new);
            bind.setObjecttype(NetEInterfaceBindType.SIP_STACK.getCode());
            bind.setObjectid(portId);
            bind.setAddrtypeid(addrTypeId);
            netIfaceBindDao.saveNetInterfaceBind(bind);
        }
        log.info("RTP interface of port {}: {}", portId, rtpInterface);
    }

    /**
     * The block after the highest range in use, e.g. 41000-41999 when 40000-40999 is taken.
     * When that block would pass UDP_PORT_MAX, the first block at DEFAULT_UDP_FROM is used again.
     */
    private MediaRtpInterface createDefault(int portId) {
        // Ranges ending below DEFAULT_UDP_FROM or with no end are ignored, so with none in use the
        // first block starts at 40000.
        int udpFrom = mediaRtpInterfaceDao.getAll().stream()
                .map(MediaRtpInterface::getUdpto)
                .filter(udpTo -> udpTo != null && udpTo >= DEFAULT_UDP_FROM)
                .max(Integer::compare)
                .map(udpTo -> udpTo + 1)
                .orElse(DEFAULT_UDP_FROM);
        // With the highest end at 64999 the next block would be 65000-65999, past 65535, so it
        // starts again at 40000.
        if (udpFrom + DEFAULT_RANGE_SIZE - 1 > UDP_PORT_MAX) {
            udpFrom = DEFAULT_UDP_FROM;
        }
        MediaRtpInterface rtpInterface = new MediaRtpInterface();
        rtpInterface.setVirtaddr(portId);
        rtpInterface.setUdpfrom(udpFrom);
        // The end is inclusive: a start of 41000 gives 41000-41999.
        rtpInterface.setUdpto(udpFrom + DEFAULT_RANGE_SIZE - 1);
        mediaRtpInterfaceDao.save(rtpInterface);
        return rtpInterface;
    }

    private Optional<NetInterfaceBind> findBind(int portId) {
        // The bind is looked up by the SIP_STACK object type and the port id, the same pair that
        // setRtpInterface writes.
        return netIfaceBindDao.findByObject(NetEInterfaceBindType.SIP_STACK.getCode(), portId);
    }
}
