/*
 * Suggests free port numbers and checks requested ports for clashes, with PortFuncDao doing the
 * main search. suggestPort and checkPort first reject any transport other than UDP or TCP.
 * suggestPort then steps past ports already held by RTP sources. suggestSipServerPorts combines a
 * TCP suggestion with the host's used-port statistics to pick ports for a SIP server, and failures
 * surface as AxisErrorException with a port error code and an HTTP status.
 */
package com.dortedex.aam.admin.service;

import static cz.nn.common.enums.NetEIpProtocol.TCP;
import static cz.nn.common.enums.NetEIpProtocol.UDP;
import static cz.nn.common.spring.web.error.ExceptionCodesUtils.prepareAxisErrorResponse;

import com.dortedex.aam.admin.api.json.ClashPortJson;
import com.dortedex.aam.admin.api.json.IpPortStatJson;
import com.dortedex.aam.admin.api.json.PortJson;
import com.dortedex.aam.admin.api.json.SipServerPortsJson;
import com.dortedex.aam.admin.error.PortExceptionCodes;
import com.dortedex.aam.admin.orm.dao.AamRtpSourceDao;
import com.dortedex.aam.admin.orm.dao.PortFuncDao;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamPortOwner;
import cz.nn.netspeaker.common.gen.enums.SipEMsgTransport;

import java.util.List;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

@Service
public class PortServiceImpl implements PortService {

    /**
     * Transports accepted by validateProtocol; the list also goes into the 400 error response, so
     * the caller sees what is allowed.
     */
    private static final List<SipEMsgTransport> SUPPORTED_PROTOCOLS =
            List.of(SipEMsgTransport.UDP, SipEMsgTransport.TCP);

    private final PortFuncDao portFuncDao;

    private final NetIpPortStatService netIpPortStatService;

    private final AamRtpSourceDao aamRtpSourceDao;

    public PortServiceImpl(final PortFuncDao portFuncDao, final NetIpPortStatService netIpPortStatService,
                           final AamRtpSourceDao aamRtpSourceDao) {
        this.portFuncDao = portFuncDao;
        this.netIpPortStatService = netIpPortStatService;
        this.aamRtpSourceDao = aamRtpSourceDao;
    }

    @Override
    public PortJson suggestPort(final SipEMsgTransport protocol, final NetspkEAamPortOwner portOwner,
                                final Integer range) {
        validateProtocol(protocol);
        PortJson portJson;
        // A UDP port for an RTP endpoint comes from a separate DAO query that takes no owner or
        // range; every other combination uses the general suggestion with the given range.
        if (protocol.equals(SipEMsgTransport.UDP) && portOwner.equals(NetspkEAamPortOwner.RTP_ENDPOINT)) {
            portJson = portFuncDao.suggestNetUDPPort();
        } else {
            portJson = portFuncDao.suggestPort(protocol, portOwner, range);
        }
        // Moves up one port at a time while any RTP source uses the candidate, keeping the range
        // from the DAO: if 5000 and 5001 are taken and 5002 is free, 5002 is returned.
        while (!aamRtpSourceDao.getByPort(portJson.getPort()).isEmpty()) {
            portJson = new PortJson(portJson.getPort() + 1, portJson.getRange());
        }
        return portJson;
    }

    @Override
    public void checkPort(final SipEMsgTransport protocol, final Integer ownerId, final Integer port,
                          final NetspkEAamPortOwner portOwner, final Integer range) {
        validateProtocol(protocol);
        final List<ClashPortJson> clashPortJsons =
                portFuncDao.getClashPorts(protocol, ownerId, portOwner, port, range);
        // Any clash the DAO reports for this owner, port and range fails the check with 409; an
        // empty list lets the call return normally.
        if (!clashPortJsons.isEmpty()) {
            throw new AxisErrorException(prepareAxisErrorResponse(PortExceptionCodes.AXIS_AAM_PORT_CLASH,
                    HttpStatus.CONFLICT.value()));
        }
    }

    @Override
    public SipServerPortsJson suggestSipServerPorts() {
        final PortJson tcpPort = portFuncDao.suggestPort(SipEMsgTransport.TCP, NetspkEAamPortOwner.SIP, 2);
        final List<IpPortStatJson> ipPortStatJsons = netIpPortStatService.getUsedPorts();
        SipServerPortsJson result;
        // If the suggested number is already used for UDP on the host, the search continues upward
        // from it; otherwise the port fills the first two values and the next port the third.
        if (ipPortStatJsons.stream().anyMatch(item -> item.getPort().equals(tcpPort.getPort())
                && (item.getProtocol().equals(UDP.getCode())))) {
            result = findSipServerPorts(tcpPort.getPort(), ipPortStatJsons);
        } else {
            result = new SipServerPortsJson(tcpPort.getPort(), tcpPort.getPort(), tcpPort.getPort() + 1);
        }
        return result;
    }

    @Override
    public PortJson suggestSipRtpPort(final SipEMsgTransport protocol, final NetspkEAamPortOwner portOwner,
                                      final Integer range) {
        // Passes straight to the DAO, without the protocol check or the RTP-source stepping that
        // suggestPort applies.
        return portFuncDao.suggestPort(protocol, portOwner, range);
    }

    /**
     * Scans upward to 9999: a base used by TCP or UDP moves on by one, a free base whose next port
     * is used by TCP moves on by two, and the first free base with a free next port wins. With
     * 5060 used as UDP and 5062 as TCP, 5060 steps to 5061, whose neighbour is taken, so it jumps
     * to 5063. Passing 9999 without a match ends in a 409 error.
     */
    private SipServerPortsJson findSipServerPorts(Integer basePort, final List<IpPortStatJson> ipPortStatJsons) {
        SipServerPortsJson result = null;
        while (basePort <= 9999) {
            final Integer finalBasePort = basePort;
            if (ipPortStatJsons.stream().noneMatch(item -> item.getPort().equals(finalBasePort) &&
                    (item.getProtocol().equals(TCP.getCode()) || item.getProtocol().equals(UDP.getCode())))) {
                final Integer tlsPort = basePort + 1;
                if (ipPortStatJsons.stream().noneMatch(item -> item.getPort().equals(tlsPort) &&
                        item.getProtocol().equals(TCP.getCode()))) {
                    result = new SipServerPortsJson(basePort, basePort, tlsPort);
                    break;
                } else {
                    basePort += 2;
                }
            } else {
                basePort++;
            }
        }
        if (result == null) {
            throw new AxisErrorException(prepareAxisErrorResponse(
                    PortExceptionCodes.AXIS_AAM_SIP_SERVER_SUGGESTION_FAILED, HttpStatus.CONFLICT.value()));
        }
        return result;
    }

    private void validateProtocol(final SipEMsgTransport protocol) {
        if (!SUPPORTED_PROTOCOLS.contains(protocol)) {
            throw new AxisErrorException(prepareAxisErrorResponse(PortExceptionCodes.AXIS_AAM_UNSUPPORTED_PROTOCOL,
                    HttpStatus.BAD_REQUEST.value(), protocol, SUPPORTED_PROTOCOLS));
        }
    }

}
