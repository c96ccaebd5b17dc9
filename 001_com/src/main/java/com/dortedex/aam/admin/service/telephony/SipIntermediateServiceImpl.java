package com.dortedex.aam.admin.service.telephony;

import com.dortedex.aam.admin.db.model.sub.CctPorts;
import com.dortedex.aam.admin.db.model.sub.CctRoutersNumber;
import com.dortedex.aam.admin.db.model.sub.CctStations;
import com.dortedex.aam.admin.db.model.sub.CctUsers;
import com.dortedex.aam.admin.db.model.sub.PsVirtAddr;
import com.dortedex.aam.admin.orm.dao.telephony.CctPortDao;
import com.dortedex.aam.admin.orm.dao.telephony.CctRouterNumberDao;
import com.dortedex.aam.admin.orm.dao.telephony.CctStationDao;
import com.dortedex.aam.admin.orm.dao.telephony.CctUserDao;
import com.dortedex.aam.admin.orm.dao.telephony.PsVirtAddrDao2;

import cz.nn.netspeaker.common.gen.enums.CcEDestType;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Runs in the caller's transaction.
 */
@Slf4j
@Service
@Transactional
public class SipIntermediateServiceImpl implements SipIntermediateService {

    /**
     * The router of the SIP server ports, which also holds the paging numbers.
     */
    static final String PAGING_ROUTER_NAME = "pagingRouter";

    private final PsVirtAddrDao2 psVirtAddrDao;

    private final CctPortDao cctPortDao;

    private final CctUserDao cctUserDao;

    private final CctRouterNumberDao cctRouterNumberDao;

    private final CctStationDao cctStationDao;

    private final CctRouterService cctRouterService;

    public SipIntermediateServiceImpl(PsVirtAddrDao2 psVirtAddrDao, CctPortDao cctPortDao, CctUserDao cctUserDao,
                                      CctRouterNumberDao cctRouterNumberDao, CctStationDao cctStationDao,
                                      CctRouterService cctRouterService) {
        this.psVirtAddrDao = psVirtAddrDao;
        this.cctPortDao = cctPortDao;
        this.cctUserDao = cctUserDao;
        this.cctRouterNumberDao = cctRouterNumberDao;
        this.cctStationDao = cctStationDao;
        this.cctRouterService = cctRouterService;
    }

    @Override
    public PortRouterUserNumber createPagingVoipPort(String name, String phoneNumber) {
        Integer routerId = cctRouterService.createOrGetRouterByName(PAGING_ROUTER_NAME, false);

        PsVirtAddr port = new PsVirtAddr();
        port.setName(name);
        psVirtAddrDao.save(port);
        CctPorts cctPort = new CctPorts();
        cctPort.setId(port.getVirtaddr());
        cctPort.setRouterid(routerId);
        cctPortDao.save(cctPort);

        CctUsers user = new CctUsers();
        user.setName(name);
        user.setInternalnumber(phoneNumber);
        cctUserDao.saveCctUser(user);

        CctRoutersNumber number = new CctRoutersNumber();
        number.setRouterid(routerId);
        number.setPrefixnum(phoneNumber);
        number.setDestType(CcEDestType.USER.getCode());
        number.setDestId(user.getId());
        cctRouterNumberDao.saveCctRouterNumber(number);

        CctStations station = new CctStations();
        station.setName(name);
        station.setUserid(user.getId());
        station.setOwnerPortid(port.getVirtaddr());
        cctStationDao.saveCctStation(station);

        log.info("Paging port {} created for number {} (user {})", port.getVirtaddr(), phoneNumber, user.getId());
        return new PortRouterUserNumber(port.getVirtaddr(), routerId, user.getId(), number.getId());
    }
}
