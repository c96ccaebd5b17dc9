/*
 * Helpers shared by the paging and RTP source code paths. The preparePaging overloads settle the
 * SIP phone number, either validated or generated. They then create the paging VoIP port through
 * SipIntermediateService and store its user id as the source's propid. addPagingSource and
 * addRtpSource enable the source, set its type and the paging category, and save it.
 * validateUniquePhoneNumber and isPortUsed check for conflicts against the DAOs without changing
 * anything.
 */
package com.dortedex.aam.admin.util;

import com.dortedex.aam.admin.api.json.SourceJson;
import com.dortedex.aam.admin.db.model.sub.AamCategory;
import com.dortedex.aam.admin.db.model.sub.AamDevSource;
import com.dortedex.aam.admin.db.model.sub.CctRoutersNumber;
import com.dortedex.aam.admin.operationalapi.audiosessions.AudioSessionSIP;
import com.dortedex.aam.admin.orm.dao.AamCategoryDao;
import com.dortedex.aam.admin.orm.dao.AamDevSourceDao;
import com.dortedex.aam.admin.orm.dao.AamDevSourceInputDao;
import com.dortedex.aam.admin.orm.dao.AamRtpSourceDao;
import com.dortedex.aam.admin.orm.dao.telephony.CctRouterNumberDao;
import com.dortedex.aam.admin.orm.dao.telephony.MediaRtpInterfaceDao;
import com.dortedex.aam.admin.orm.dao.telephony.SipStackCfgDao;
import com.dortedex.aam.admin.service.telephony.PortRouterUserNumber;
import com.dortedex.aam.admin.service.telephony.SipIntermediateService;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.Validate;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceType;
import cz.nn.nnmapper.exception.NoRecordException;

public class SourceUtil {

    public static final String PHONE_NUMBER = "phoneNumber";
    /**
     * Increment added to the highest existing number when a new one is generated.
     */
    private static final int NUMBERS_STEP = 1;
    public static final String SOURCE_NAME_START = "API audio session ";
    public static final String SOURCE_RTP_NAME_START = "API audio session RTP ";

    private SourceUtil() {
    }

    /**
     * All validation runs before the port is created, so a missing, malformed or taken number
     * leaves no port behind. Passing null as userId makes any existing record for the number a
     * conflict.
     */
    public static void preparePaging(SourceJson streamJson, AamDevSource aamDevSource, SipIntermediateService sipIntermediateService, CctRouterNumberDao cctRouterNumberDao) {

        Validate.notNull(streamJson.getVoip(), "voip");

        Validate.notEmpty(streamJson.getVoip().getPhoneNumber(), PHONE_NUMBER);

        Validate.mustBePhoneNumber(streamJson.getVoip().getPhoneNumber(), PHONE_NUMBER);

        SourceUtil.validateUniquePhoneNumber(streamJson.getVoip().getPhoneNumber(), null, cctRouterNumberDao);

        PortRouterUserNumber portRouterUserNumber = sipIntermediateService.createPagingVoipPort(streamJson.getName(), streamJson.getVoip().getPhoneNumber());

        aamDevSource.setPropid(portRouterUserNumber.getUserId());
    }

    public static Integer preparePaging(AudioSessionSIP audioSession, AamDevSource aamDevSource, SipIntermediateService sipIntermediateService, CctRouterNumberDao cctRouterNumberDao) {

        // Without an extension, a number one above the current highest is generated; a given
        // extension must not be held by any record.
        String newPhoneNumber = audioSession.getExtension();
        if (audioSession.getExtension() == null) {
            newPhoneNumber = SourceUtil.generateNewNumber(cctRouterNumberDao);
        } else {
            SourceUtil.validateUniquePhoneNumber(newPhoneNumber, null, cctRouterNumberDao);
        }

        // The name is derived from the number, e.g. number 105 gives "API audio session 105".
        String name = SOURCE_NAME_START + newPhoneNumber;
        PortRouterUserNumber portRouterUserNumber = sipIntermediateService.createPagingVoipPort(name, newPhoneNumber);

        aamDevSource.setPropid(portRouterUserNumber.getUserId());
        aamDevSource.setName(name);

        // Returns the SIP user id that was also stored as propid.
        return portRouterUserNumber.getUserId();
    }

    public static Integer addPagingSource(AamDevSource aamDevSource, AamDevSourceDao aamDevSourceDao, AamDevSourceInputDao aamDevSourceInputDao, AamCategoryDao aamCategoryDao) {

        aamDevSource.setId(aamDevSource.getId());
        aamDevSource.setEnable(true);
        aamDevSource.setTypeEnum(NetspkEAamSourceType.PAGING);

        // The category is looked up by the paging category code, and both the entity and its id
        // are set on the source.
        AamCategory category = aamCategoryDao.getByType(NetspkEAamSourceCategory.PAGING.getCode());

        aamDevSource.setAamCategory(category);
        aamDevSource.setCategoryid(category.getId());

        // When the source carries an input record, that record is saved first and its id replaces
        // propid, overriding any user id set by preparePaging.
        if (aamDevSource.getAamDevSourceInput() != null) {
            aamDevSourceInputDao.save(aamDevSource.getAamDevSourceInput());
            aamDevSource.setPropid(aamDevSource.getAamDevSourceInput().getId());
        }

        aamDevSourceDao.saveAamDevSource(aamDevSource);

        // Returns the category id, not the source id.
        return category.getId();
    }

    public static void addRtpSource(AamDevSource aamDevSource, Integer aamRtpSourceId, AamDevSourceDao aamDevSourceDao, AamCategoryDao aamCategoryDao) {
        aamDevSource.setId(aamDevSource.getId());
        aamDevSource.setEnable(true);
        aamDevSource.setTypeEnum(NetspkEAamSourceType.RTP);
        // Name and propid both come from the RTP source id, e.g. id 12 gives "API audio session
        // RTP 12".
        aamDevSource.setName(SOURCE_RTP_NAME_START + aamRtpSourceId);
        aamDevSource.setPropid(aamRtpSourceId);

        // RTP sources are filed under the same paging category as paging sources.
        AamCategory category = aamCategoryDao.getByType(NetspkEAamSourceCategory.PAGING.getCode());

        aamDevSource.setAamCategory(category);
        aamDevSource.setCategoryid(category.getId());

        aamDevSourceDao.saveAamDevSource(aamDevSource);
    }

    private static String generateNewNumber(CctRouterNumberDao cctRouterNumberDao) {
        try {
            Integer number = cctRouterNumberDao.findTopPhoneNumber();
            // A missing top number and NoRecordException both lead to "1"; a top number of 204
            // gives "205".
            if (number == null) {
                number = 0;
            }
            number += NUMBERS_STEP;
            return (new Integer(number)).toString();
        } catch (NoRecordException ex) {
            return (new Integer(1)).toString();
        }
    }

    /**
     * With userId null, any record holding the number is a conflict. With a userId, the number
     * passes only if it is free or already belongs to that user's record. For example, number 200
     * on record 7 with the user's record 9 fails, while both resolving to record 7 passes.
     */
    public static void validateUniquePhoneNumber(String phoneNumber, Integer userId, CctRouterNumberDao cctRouterNumberDao) {
        CctRoutersNumber cctRoutersNumberByNumber = null;
        try {
            // An IllegalStateException from the lookup is treated as no record holding the number.
            cctRoutersNumberByNumber = cctRouterNumberDao.findByPhoneNumber(phoneNumber);
        } catch (IllegalStateException e) {
        }

        if (userId == null && cctRoutersNumberByNumber != null) {
            throw AxisErrorException.reportUnique(PHONE_NUMBER, phoneNumber);
        }

        CctRoutersNumber cctRoutersNumberByUser = null;
        try {
            // A NullPointerException from the lookup is treated as no record for the user, and
            // then the check below cannot fail.
            cctRoutersNumberByUser = cctRouterNumberDao.findByUserId(userId);
        } catch (NullPointerException e) {
        }

        // if both exist for different entities
        if (cctRoutersNumberByNumber != null && cctRoutersNumberByUser != null
                && !cctRoutersNumberByNumber.getId().equals(cctRoutersNumberByUser.getId())) {
            throw AxisErrorException.reportUnique(PHONE_NUMBER, phoneNumber);
        }
    }

    public static boolean isPortUsed(int udpSourcePort, AamRtpSourceDao aamRtpSourceDao, SipStackCfgDao sipStackCfgDao, MediaRtpInterfaceDao mediaRtpInterfaceDao) {
        // A port counts as used if an RTP source or SIP stack config has it, or if it lies inside
        // any media RTP interface range with both ends inclusive, e.g. 40100 in 40000 to 40100.
        // The checks stop at the first hit, and the interface list is loaded in full.
        return !aamRtpSourceDao.getByPort(udpSourcePort).isEmpty()
                || !sipStackCfgDao.getByUdpPort(udpSourcePort).isEmpty()
                || mediaRtpInterfaceDao.getAll().stream().anyMatch(rtpInterface -> udpSourcePort >= rtpInterface.getUdpfrom() && udpSourcePort <= rtpInterface.getUdpto());
    }

}
