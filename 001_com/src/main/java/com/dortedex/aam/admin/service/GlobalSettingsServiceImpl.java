/*
 * Reads and writes the global settings of the private leader site: audio streaming and
 * messaging-channel ports, media library roots, calendar, proxy, and the site-wide API user.
 * Getters assemble JSON objects from DAO rows. Update methods copy the request into those rows and
 * save them, and for audio and proxy only the fields the JSON marks dirty are copied. The audio
 * getter and updater share one layout: the first channel from getMsgbtChans is the TCP one, the
 * second is the TLS one, and each has a listener row with the same id. The site API update first
 * applies the enable flag, then validates the credentials. It stores them as a bcrypt hash and a
 * digest hash, and then either gives a new user its role or saves an existing one and drops its
 * STOMP sessions.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.apiweb.v1.controller.globalsettings.GSAudioJson;
import com.dortedex.aam.admin.apiweb.v1.controller.globalsettings.GSCalendarJson;
import com.dortedex.aam.admin.apiweb.v1.controller.globalsettings.GSLibrariesJson;
import com.dortedex.aam.admin.apiweb.v1.controller.globalsettings.GSLibraryJson;
import com.dortedex.aam.admin.apiweb.v1.controller.globalsettings.GSProxyJson;
import com.dortedex.aam.admin.apiweb.v1.controller.globalsettings.GSSiteApiJson;
import com.dortedex.aam.admin.config.stomp.StompConnectionHolder;
import com.dortedex.aam.admin.db.model.base.NetIpPortStatBase;
import com.dortedex.aam.admin.db.model.sub.AamGlobalProp;
import com.dortedex.aam.admin.db.model.sub.AamLibrary;
import com.dortedex.aam.admin.db.model.sub.AamProp;
import com.dortedex.aam.admin.db.model.sub.AamSessionQueue;
import com.dortedex.aam.admin.db.model.sub.AamSite;
import com.dortedex.aam.admin.db.model.sub.MsgbtChan;
import com.dortedex.aam.admin.db.model.sub.MsgbtLlTcpsrv;
import com.dortedex.aam.admin.db.model.sub.SecUsers;
import com.dortedex.aam.admin.error.GlobalSettingsExceptionCodes;
import com.dortedex.aam.admin.orm.dao.AamGlobalPropDao;
import com.dortedex.aam.admin.orm.dao.AamLibraryDao;
import com.dortedex.aam.admin.orm.dao.AamPropDao;
import com.dortedex.aam.admin.orm.dao.AamSessionQueueDao;
import com.dortedex.aam.admin.orm.dao.AamSiteDao;
import com.dortedex.aam.admin.orm.dao.MsgbtChanDao;
import com.dortedex.aam.admin.orm.dao.MsgbtLlTcpsrvDao;
import com.dortedex.aam.admin.orm.dao.NetIpPortStatDao;
import com.dortedex.aam.admin.orm.dao.SecUsersDao;

import cz.nn.common.encrypt.EncryptUtils;
import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.ExceptionCodesUtils;
import cz.nn.common.spring.web.security.dao.SecDigestRealmsDao;
import cz.nn.common.spring.web.security.dao.UserManageDao;
import cz.nn.common.spring.web.security.model.sub.SecDigestRealms;
import cz.nn.common.spring.web.security.model.sub.SecUsersDigestHash;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamPropType;
import cz.nn.netspeaker.common.gen.enums.SecEUserOwnerType;
import cz.nn.nnmapper.exception.SaveException;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.springframework.http.HttpStatus;
import org.springframework.retry.annotation.Backoff;
import org.springframework.retry.annotation.Retryable;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Transactional;

/**
 * The class-level transaction covers the getters with default settings. Each update method
 * declares its own isolation level and a retry policy whose attempt count and delay come from
 * datasource properties.
 */
@Service
@Transactional
public class GlobalSettingsServiceImpl implements GlobalSettingsService {

    /**
     * One encoder serves every call. bcrypt salts each encoding randomly, so two encodings of the
     * same password differ.
     */
    private static final BCryptPasswordEncoder BCRYPT_PASSWORD_ENCODER = new BCryptPasswordEncoder();

    private final AamSiteDao aamSiteDao;
    private final SecUsersDao secUserDao;
    private final AamPropDao aamPropDao;
    private final AamLibraryDao aamLibraryDao;
    private final AamGlobalPropDao aamGlobalPropDao;
    private final UserManageDao userManageDao;
    private final SecDigestRealmsDao realmsDao;
    private final MsgbtLlTcpsrvDao msgbtLlTcpsrvDao;
    private final NetIpPortStatService netIpPortStatService;
    private final NetIpPortStatDao netIpPortStatDao;
    private final MsgbtChanDao msgbtChanDao;
    private final GlobalSettingsIFService globalSettingsIFService;
    private final AamSessionQueueDao aamSessionQueueDao;
    private final StompConnectionHolder stompConnectionHolder;

    /**
     * A stateless mapper, reused by getLibraries for every row.
     */
    LibToJson libToJsonMapper = new LibToJson();

    /**
     * Every collaborator arrives by constructor injection and is kept in a final field.
     */
    public GlobalSettingsServiceImpl(AamSiteDao aamSiteDao,
                                     SecUsersDao secUserDao,
                                     AamPropDao aamPropDao,
                                     AamLibraryDao aamLibraryDao,
                                     AamGlobalPropDao aamGlobalPropDao,
                                     UserManageDao userManageDao,
                                     SecDigestRealmsDao realmsDao,
                                     MsgbtLlTcpsrvDao msgbtLlTcpsrvDao,
                                     NetIpPortStatService netIpPortStatService,
                                     NetIpPortStatDao netIpPortStatDao,
                                     MsgbtChanDao msgbtChanDao,
                                     GlobalSettingsIFService globalSettingsIFService,
                                     AamSessionQueueDao aamSessionQueueDao,
                                     StompConnectionHolder stompConnectionHolder) {
        this.aamSiteDao = aamSiteDao;
        this.secUserDao = secUserDao;
        this.aamPropDao = aamPropDao;
        this.aamLibraryDao = aamLibraryDao;
        this.aamGlobalPropDao = aamGlobalPropDao;
        this.userManageDao = userManageDao;
        this.realmsDao = realmsDao;
        this.msgbtLlTcpsrvDao = msgbtLlTcpsrvDao;
        this.netIpPortStatService = netIpPortStatService;
        this.netIpPortStatDao = netIpPortStatDao;
        this.msgbtChanDao = msgbtChanDao;
        this.globalSettingsIFService = globalSettingsIFService;
        this.aamSessionQueueDao = aamSessionQueueDao;
        this.stompConnectionHolder = stompConnectionHolder;
    }

    /*
        AUDIO BEGIN
     */
    @Override
    @Transactional(isolation = Isolation.READ_COMMITTED)
    @Retryable(value = Exception.class,
            maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"),
            listeners = "retryLogger")
    public void updateAudio(GSAudioJson gsAudioJson) throws Exception {
        // Retries cover any Exception, so a ports-occupied conflict is also retried before it
        // reaches the caller. The steps are: update or create the site's audio property row, push
        // the multicast and port ranges, then reconcile the TCP and TLS channels with the request.
        AamSite aamSite = aamSiteDao.getPrivateLeaderSite();

        // The property row is keyed by the leader site's id plus the SITE object type. If it is
        // missing, a fresh row bound to the site is prepared and inserted by the save below.
        Optional<AamProp> aamPropOpt = aamPropDao.findByObjectIdAndObjectType(aamSite.getId(), NetspkEAamPropType.SITE.getCode());

        AamProp aamProp = aamPropOpt.orElseGet(() -> {
            AamProp newAamProp = new AamProp();
            newAamProp.setObjectid(aamSite.getId());
            newAamProp.setObjecttypeEnum(NetspkEAamPropType.SITE);
            return newAamProp;
        });

        if (gsAudioJson.isDirtyField(GSAudioJson.Fields.audioProfile)) {
            aamProp.setAudioprofileid(gsAudioJson.getAudioProfile());
        }

        if (gsAudioJson.isDirtyField(GSAudioJson.Fields.outStreamPort)) {
            aamProp.setMcastport(gsAudioJson.getOutStreamPort());
        }

        if (gsAudioJson.isDirtyField(GSAudioJson.Fields.ttl)) {
            aamProp.setMcastttl(gsAudioJson.getTtl());
        }

        // True maps to SITE and false to UNKNOWN. getAudio reports encryption as on only when the
        // stored crypt value is 1.
        if (gsAudioJson.isDirtyField(GSAudioJson.Fields.streamEncryptEnabled)) {
            aamProp.setCryptEnum(gsAudioJson.getStreamEncryptEnabled() ? NetspkEAamPropType.SITE : NetspkEAamPropType.UNKNOWN);
        } else if (aamPropOpt.isEmpty()) {
            aamProp.setCryptEnum(NetspkEAamPropType.UNKNOWN);
        }

        aamPropDao.saveAamProp(aamProp);

        if (gsAudioJson.isDirtyField(GSAudioJson.Fields.mCastRange)) {
            globalSettingsIFService.setMCastRange(gsAudioJson.getMCastRange());
        }

        if (gsAudioJson.isDirtyField(GSAudioJson.Fields.portRange)) {
            globalSettingsIFService.setPortRange(gsAudioJson.getPortRange());
        }


        // The position in the list decides the role: index 0 is treated as TCP and index 1 as TLS.
        // With fewer than two channels, get throws IndexOutOfBoundsException.
        List<MsgbtChan> msgbtChanList = msgbtChanDao.getMsgbtChans();
        MsgbtChan tcpMsgbtChan =  msgbtChanList.get(0);
        MsgbtChan tlsMsgbtChan =  msgbtChanList.get(1);

        // Listener rows are looked up by the channel's id, so each channel and its listener share
        // a key.
        MsgbtLlTcpsrv tcpMsgbtLlTcpsrv = msgbtLlTcpsrvDao.getById(tcpMsgbtChan.getId());
        MsgbtLlTcpsrv tlsMsgbtLlTcpsrv = msgbtLlTcpsrvDao.getById(tlsMsgbtChan.getId());

        // This blocks for roughly 100 ms. It returns the ports this host owns, minus the two ports
        // currently configured, so resubmitting the current ports never counts as a clash.
        List<Integer> portsInUse = getPorts(tcpMsgbtLlTcpsrv, tlsMsgbtLlTcpsrv);

        // The clash check runs only when both ports are dirty. Example: stored TCP 5000 and TLS
        // 5001, other own ports [8080]. A request with TCP 8080 and TLS 5001 throws 409, while one
        // with TCP 5000 and TLS 5001 passes.
        if (gsAudioJson.isDirtyField(GSAudioJson.Fields.tcpPort) && gsAudioJson.isDirtyField(GSAudioJson.Fields.tlsPort)) {
            if (portsInUse.stream().anyMatch(List.of(gsAudioJson.getTcpPort(), gsAudioJson.getTlsPort())::contains)) {
                throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(GlobalSettingsExceptionCodes.AXIS_AAM_PORTS_OCCUPIED, HttpStatus.CONFLICT.value()));
            }
        }

        // The five request values are compared position by position, with element equals, against
        // the stored ones. If all five match, nothing below is written.
        List<Serializable> dataJson = Arrays.asList(
                gsAudioJson.getTcpPort(),
                gsAudioJson.getTcpEnabled(),
                gsAudioJson.getTlsPort(),
                gsAudioJson.getTlsEnabled(),
                gsAudioJson.getCertId()
        );

        List<Serializable> dataDb = Arrays.asList(
                tcpMsgbtLlTcpsrv.getCfg_port(),
                tcpMsgbtChan.getCfgEnable(),
                tlsMsgbtLlTcpsrv.getCfg_port(),
                tlsMsgbtChan.getCfgEnable(),
                tlsMsgbtLlTcpsrv.getCfg_tls_certid()
        );

        if (!dataJson.equals(dataDb)) {

            // Both enabled flags are unboxed here, so they must be non-null once the values
            // differ. The four combinations of TLS and TCP enablement pick the branch.
            if (gsAudioJson.getTlsEnabled() && gsAudioJson.getTcpEnabled()) {

                // When TLS is enabled, setNetProperties enables the TLS channel and configures
                // both listeners. Only the TCP channel flag is set here.
                tcpMsgbtChan.setCfgEnable(Boolean.TRUE);
                setNetProperties(gsAudioJson, tlsMsgbtChan, tcpMsgbtLlTcpsrv, tlsMsgbtLlTcpsrv);

            } else if (gsAudioJson.getTlsEnabled() && !gsAudioJson.getTcpEnabled()) {

                tcpMsgbtChan.setCfgEnable(Boolean.FALSE);
                setNetProperties(gsAudioJson, tlsMsgbtChan, tcpMsgbtLlTcpsrv, tlsMsgbtLlTcpsrv);

            } else if (!gsAudioJson.getTlsEnabled() && gsAudioJson.getTcpEnabled()) {

                // TCP only. Both ports are still stored, but TLS is turned off on both listeners.
                // The certificate is cleared only when the request explicitly sent a null certId,
                // and any other certId is ignored.
                tcpMsgbtChan.setCfgEnable(Boolean.TRUE);
                tlsMsgbtChan.setCfgEnable(Boolean.FALSE);

                tcpMsgbtLlTcpsrv.setCfg_port(gsAudioJson.getTcpPort());
                tcpMsgbtLlTcpsrv.setCfg_tls_on(false);
                tlsMsgbtLlTcpsrv.setCfg_port(gsAudioJson.getTlsPort());
                tlsMsgbtLlTcpsrv.setCfg_tls_on(false);

                if (gsAudioJson.isDirtyField(GSAudioJson.Fields.certId)) {
                    if (gsAudioJson.getCertId() == null) {
                        tlsMsgbtLlTcpsrv.setCfg_tls_certid(gsAudioJson.getCertId());
                    }
                }
            } else {

                // Both disabled. The ports are left as stored and only the TLS listener's TLS flag
                // is cleared. The certificate rule is the same as in the TCP-only branch.
                tcpMsgbtChan.setCfgEnable(Boolean.FALSE);
                tlsMsgbtChan.setCfgEnable(Boolean.FALSE);

                tlsMsgbtLlTcpsrv.setCfg_tls_on(false);

                if (gsAudioJson.isDirtyField(GSAudioJson.Fields.certId)) {
                    if (gsAudioJson.getCertId() == null) {
                        tlsMsgbtLlTcpsrv.setCfg_tls_certid(gsAudioJson.getCertId());
                    }
                }
            }
            // Channels are saved before listeners. All four rows are saved on every branch, even
            // those left unchanged.
            msgbtChanDao.saveMsgbtChan2(tcpMsgbtChan);
            msgbtChanDao.saveMsgbtChan2(tlsMsgbtChan);

            msgbtLlTcpsrvDao.save(tcpMsgbtLlTcpsrv);
            msgbtLlTcpsrvDao.save(tlsMsgbtLlTcpsrv);
        }
    }

    /**
     * Shared by both TLS-enabled branches: the TLS channel is enabled, the TCP listener is plain
     * and the TLS listener has TLS on. Unlike the TLS-off branches, a dirty certId overwrites the
     * stored one even when it is null. The caller sets the TCP channel flag itself.
     */
    private void setNetProperties(GSAudioJson gsAudioJson, MsgbtChan tlsMsgbtChan, MsgbtLlTcpsrv tcpMsgbtLlTcpsrv, MsgbtLlTcpsrv tlsMsgbtLlTcpsrv) {
        tlsMsgbtChan.setCfgEnable(Boolean.TRUE);
        tcpMsgbtLlTcpsrv.setCfg_port(gsAudioJson.getTcpPort());
        tcpMsgbtLlTcpsrv.setCfg_tls_on(false);
        tlsMsgbtLlTcpsrv.setCfg_port(gsAudioJson.getTlsPort());
        tlsMsgbtLlTcpsrv.setCfg_tls_on(true);
        if (gsAudioJson.isDirtyField(GSAudioJson.Fields.certId)) {
            tlsMsgbtLlTcpsrv.setCfg_tls_certid(gsAudioJson.getCertId());
        }
    }

    /**
     * The channel and port fields are always filled. Audio profile, encryption, multicast port,
     * TTL and multicast range are filled only when the site's property row exists, and the port
     * range is always fetched.
     */
    @Override
    public GSAudioJson getAudio() {
        AamSite aamSite = aamSiteDao.getPrivateLeaderSite();
        Optional<AamProp> aamPropOpt = aamPropDao.findByObjectIdAndObjectType(aamSite.getId(), NetspkEAamPropType.SITE.getCode());

        GSAudioJson gsAudioJson = new GSAudioJson();

        List<MsgbtChan> msgbtChanList = msgbtChanDao.getMsgbtChans();
        MsgbtChan tcpMsgbtChan =  msgbtChanList.get(0);
        MsgbtChan tlsMsgbtChan =  msgbtChanList.get(1);

        MsgbtLlTcpsrv tcpMsgbtLlTcpsrv = msgbtLlTcpsrvDao.getById(tcpMsgbtChan.getId());
        MsgbtLlTcpsrv tlsMsgbtLlTcpsrv = msgbtLlTcpsrvDao.getById(tlsMsgbtChan.getId());

        gsAudioJson.setTcpEnabled(tcpMsgbtChan.getCfgEnable());
        // A stored port of 0 is reported as null, so an unset port shows as missing rather than as
        // 0.
        gsAudioJson.setTcpPort(tcpMsgbtLlTcpsrv.getCfg_port() != 0 ? tcpMsgbtLlTcpsrv.getCfg_port() : null);

        gsAudioJson.setTlsEnabled(tlsMsgbtChan.getCfgEnable());
        gsAudioJson.setTlsPort(tlsMsgbtLlTcpsrv.getCfg_port() != 0 ? tlsMsgbtLlTcpsrv.getCfg_port() : null);
        gsAudioJson.setCertId(tlsMsgbtLlTcpsrv.getCfg_tls_certid());

        if (aamPropOpt.isPresent()) {
            AamProp aamProp = aamPropOpt.get();
            gsAudioJson.setAudioProfile(aamProp.getAudioprofileid());
            gsAudioJson.setStreamEncryptEnabled(aamProp.getCrypt() == 1);

            gsAudioJson.setOutStreamPort(aamProp.getMcastport());
            gsAudioJson.setTtl(aamProp.getMcastttl());

            gsAudioJson.setMCastRange(globalSettingsIFService.getMCastRange());
        }

        gsAudioJson.setPortRange(globalSettingsIFService.getPortRange());

        return gsAudioJson;
    }
    /*
        AUDIO END
     */



    /*
        LIBRARIES BEGIN
     */
    @Override
    public GSLibrariesJson getLibraries() {
        // Every library row becomes one JSON entry holding only its category and root path.
        List<AamLibrary> libraries = aamLibraryDao.findAll();
        List<GSLibraryJson> libsJson = libraries.stream().map(libToJsonMapper).toList();
        GSLibrariesJson gsLibrariesJson = new GSLibrariesJson();
        gsLibrariesJson.setLibraries(libsJson);
        return gsLibrariesJson;
    }

    /**
     * Maps a library row to its JSON form: category enum and root path, nothing else.
     */
    private static final class LibToJson implements Function<AamLibrary, GSLibraryJson> {
        @Override
        public GSLibraryJson apply(AamLibrary l) {
            GSLibraryJson gsLibraryJson = new GSLibraryJson();
            gsLibraryJson.setCategory(l.getCategoryEnum());
            gsLibraryJson.setRootPath(l.getRootpath());
            return gsLibraryJson;
        }
    }

    /**
     * Each submitted entry must match an existing row by category; no rows are created here. The
     * root path is overwritten and syncdel is reset to false. Retries apply only to SaveException.
     */
    @Override
    @Transactional(isolation = Isolation.REPEATABLE_READ)
    @Retryable(value = SaveException.class,
            maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"),
            listeners = "retryLogger")
    public void updateLibraries(GSLibrariesJson gsLibrariesJson) {
        List<GSLibraryJson> libraries = gsLibrariesJson.getLibraries();
        for (GSLibraryJson gsLibraryJson : libraries) {
            AamLibrary aamLibrary = aamLibraryDao.findByCategory(gsLibraryJson.getCategory());
            aamLibrary.setRootpath(gsLibraryJson.getRootPath());
            aamLibrary.setSyncdel(Boolean.FALSE);
            aamLibraryDao.save(aamLibrary);
        }
    }
    /*
        LIBRARIES END
     */



    /*
        CALENDAR BEGIN
     */
    @Override
    public GSCalendarJson getCalendar() {
        // The first weekday comes from the single global property row. The queue timeout is the
        // lifetime of the default session queue.
        AamGlobalProp aamGlobalProp = aamGlobalPropDao.getAamGlobalProp();
        AamSessionQueue aamSessionQueue = aamSessionQueueDao.getDefaultQueue();
        GSCalendarJson gsCalendarJson = new GSCalendarJson();
        gsCalendarJson.setStartingDay(aamGlobalProp.getFirstweekday());
        gsCalendarJson.setQueueTimeout(aamSessionQueue.getLifetime());
        return gsCalendarJson;
    }

    @Override
    @Transactional(isolation = Isolation.REPEATABLE_READ)
    @Retryable(value = SaveException.class,
            maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"),
            listeners = "retryLogger")
    public void updateCalendar(GSCalendarJson gsCalendarJson) {
        // Both values are overwritten without a dirty check, so a field missing from the request
        // is stored as null. Two rows are saved, in order: the global properties, then the default
        // queue.
        AamGlobalProp aamGlobalProp = aamGlobalPropDao.getAamGlobalProp();
        aamGlobalProp.setFirstweekday(gsCalendarJson.getStartingDay());
        aamGlobalPropDao.saveAamGlobalProp(aamGlobalProp);
        AamSessionQueue aamSessionQueue = aamSessionQueueDao.getDefaultQueue();
        aamSessionQueue.setLifetime(gsCalendarJson.getQueueTimeout());
        aamSessionQueueDao.save(aamSessionQueue);
    }
    /*
        CALENDAR END
     */



    /*
        PROXY BEGIN
     */
    @Override
    public GSProxyJson getProxy() {
        // Access type, host and port are read from the global property row.
        AamGlobalProp aamGlobalProp = aamGlobalPropDao.getAamGlobalProp();
        GSProxyJson proxyJson = new GSProxyJson();

        proxyJson.setAccessType(aamGlobalProp.getWsaccessEnum());
        proxyJson.setHost(aamGlobalProp.getWshost());
        proxyJson.setPort(aamGlobalProp.getWsport());

        return proxyJson;
    }

    @Override
    @Transactional(isolation = Isolation.REPEATABLE_READ)
    @Retryable(value = SaveException.class,
            maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"),
            listeners = "retryLogger")
    public void updateProxy(GSProxyJson proxyJson) {
        // Only dirty fields are copied, so the proxy can be updated in part. The row is saved even
        // when nothing was dirty.
        AamGlobalProp aamGlobalProp = aamGlobalPropDao.getAamGlobalProp();

        if (proxyJson.isDirtyField(GSProxyJson.Fields.accessType)) {
            aamGlobalProp.setWsaccessEnum(proxyJson.getAccessType());
        }

        if (proxyJson.isDirtyField(GSProxyJson.Fields.host)) {
            aamGlobalProp.setWshost(proxyJson.getHost());
        }

        if (proxyJson.isDirtyField(GSProxyJson.Fields.port)) {
            aamGlobalProp.setWsport(proxyJson.getPort());
        }

        aamGlobalPropDao.saveAamGlobalProp(aamGlobalProp);
    }
    /*
        PROXY END
     */

    /*
        SITE-WIDE API BEGIN
     */
    @Override
    public GSSiteApiJson getSiteApi() {
        // The enabled flag always comes from the site. The username is set only when a site API
        // user exists, and the password is never returned.
        AamSite aamSite = aamSiteDao.getPrivateLeaderSite();
        SecUsers siteApiUser = secUserDao.getSiteApiSecUser(aamSite);
        GSSiteApiJson gsSiteApiJson = new GSSiteApiJson();
        gsSiteApiJson.setEnabled(aamSite.getEnable3rdapi());
        if (siteApiUser != null) {
            gsSiteApiJson.setUsername(siteApiUser.getLogin());
        }
        return gsSiteApiJson;
    }

    @Override
    @Transactional(isolation = Isolation.REPEATABLE_READ)
    @Retryable(value = SaveException.class,
            maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"),
            listeners = "retryLogger")
    public void updateSiteApi(GSSiteApiJson gsSiteApiJson) {
        // A null body, or one with all three fields null, changes nothing.
        if (gsSiteApiJson == null
                || (gsSiteApiJson.getEnabled() == null && gsSiteApiJson.getPassword() == null && gsSiteApiJson.getUsername() == null)) {
            return;
        }
        AamSite aamSite = aamSiteDao.getPrivateLeaderSite();
        // The enable flag is applied and saved first, independently of any credential change that
        // follows.
        if (gsSiteApiJson.getEnabled() != null) {
            processSiteApiStatus(aamSite, gsSiteApiJson);
        }
        if (gsSiteApiJson.getPassword() != null || gsSiteApiJson.getUsername() != null) {
            // A username without a password is rejected with 422. The digest hash is computed from
            // the login, so renaming alone would leave a hash that no longer matches. A password
            // alone is accepted once the site API user exists, and hashed with its stored login.
            if (gsSiteApiJson.getUsername() != null && gsSiteApiJson.getPassword() == null) {
                throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(GlobalSettingsExceptionCodes.AXIS_AAM_PASSWORD_MUST_BE_SET, HttpStatus.UNPROCESSABLE_ENTITY.value()));
            }
            processSiteApiCredentials(aamSite, gsSiteApiJson);
        }
    }

    /**
     * The site is saved only when the flag is unset or actually changes. Example: stored true with
     * requested true skips the save, while stored null with requested false saves it.
     */
    private void processSiteApiStatus(AamSite aamSite, GSSiteApiJson gsSiteApiJson) {
        if (aamSite.getEnable3rdapi() == null || gsSiteApiJson.getEnabled().booleanValue() != aamSite.getEnable3rdapi().booleanValue()) {
            aamSite.setEnable3rdapi(gsSiteApiJson.getEnabled());
            aamSiteDao.saveAamSite(aamSite);
        }
    }

    /**
     * Loads the existing site API user or prepares a new one. It renames it if asked, rehashes the
     * password into both bcrypt and digest form, then grants the role to a new user or saves an
     * existing one.
     */
    private void processSiteApiCredentials(AamSite aamSite, GSSiteApiJson gsSiteApiJson) {
        SecUsers secUser = secUserDao.getSiteApiSecUser(aamSite);
        boolean needsRole = false;
        String encryptedPwd = null;
        // No site API user yet: one is prepared, and it gets its role through userManageDao below
        // instead of a plain save. It needs a username, as the digest hash is keyed on the login.
        if (secUser == null) {
            if (gsSiteApiJson.getUsername() == null || gsSiteApiJson.getUsername().isEmpty()) {
                throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(GlobalSettingsExceptionCodes.AXIS_AAM_PASSWORD_MUST_BE_SET, HttpStatus.UNPROCESSABLE_ENTITY.value()));
            }
            secUser = prepareSiteApiSecUser(aamSite);
            needsRole = true;
        }
        // The old name is captured before the rename below. The STOMP disconnect at the end has to
        // target the sessions opened under the previous name.
        String oldName = secUser.getName();
        if (gsSiteApiJson.getUsername() != null) {
            // The uniqueness check runs only when the login actually changes, so resending the
            // current username passes.
            if (!gsSiteApiJson.getUsername().equals(secUser.getLogin()) && secUserDao.checkLoginExists(gsSiteApiJson.getUsername())) {
                throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(GlobalSettingsExceptionCodes.AXIS_AAM_USERNAME_TAKEN, HttpStatus.CONFLICT.value()));
            }
            secUser.setLogin(gsSiteApiJson.getUsername());
            secUser.setName(gsSiteApiJson.getUsername());
        }
        if (gsSiteApiJson.getPassword() != null) {
            // The digest hash is keyed on the login: the requested username if one was given,
            // otherwise the stored login.
            String login = gsSiteApiJson.getUsername();
            if (login == null || login.isEmpty()) {
                login = secUser.getLogin();
            }
            encryptedPwd = EncryptUtils.getDigestHash(login, "NnLibRealm", gsSiteApiJson.getPassword());
            secUser.setBcrypthash(BCRYPT_PASSWORD_ENCODER.encode(gsSiteApiJson.getPassword()));
            // A new user is saved here so that it has an id before its digest record is looked up
            // below.
            if (secUser.getId() == null) {
                secUserDao.saveSecUser(secUser);
            }
        }
        if (encryptedPwd != null) {
            // The realm is found by name. The user's digest record for that realm is fetched and
            // its hash overwritten.
            SecDigestRealms realm = realmsDao.getByName("NnLibRealm");
            SecUsersDigestHash hash = userManageDao.getDigestHashRecord(secUser.getId(), realm.getId());
            hash.setHash(encryptedPwd);
            userManageDao.saveDigestHash(hash);
        }
        if (needsRole) {
            // The new user is copied field by field into the web security model. updateUser then
            // assigns the "Mute API" role set, in place of the plain save used for existing users.
            cz.nn.common.spring.web.security.model.sub.SecUsers webSecUser = new cz.nn.common.spring.web.security.model.sub.SecUsers();
            webSecUser.setOwnerType(secUser.getOwnerType());
            webSecUser.setLogin(secUser.getLogin());
            webSecUser.setName(secUser.getName());
            webSecUser.setId(secUser.getId());
            webSecUser.setBcrypthash(secUser.getBcrypthash());
            webSecUser.setDefaultroleid(secUser.getDefaultroleid());
            webSecUser.setEmail(secUser.getEmail());
            webSecUser.setExternalid(secUser.getExternalid());
            webSecUser.setLanguage(secUser.getLanguage());
            webSecUser.setOwnerId(secUser.getOwnerId());
            webSecUser.setVerified(secUser.isVerified());
            userManageDao.updateUser(webSecUser, Set.of("Mute API"));
        } else {
            // Existing users are saved and their STOMP connections under the old name are cut.
            // This happens on any credential change, a password-only change included.
            secUserDao.saveSecUser(secUser);
            stompConnectionHolder.disconnectUser(oldName);
        }
    }

    /**
     * The new user is owned by the site (owner type SITE, owner id = site id). The caller sets its
     * login, name and hashes.
     */
    private SecUsers prepareSiteApiSecUser(AamSite aamSite) {
        SecUsers siteApiSecUser = new SecUsers();
        siteApiSecUser.setOwnerTypeEnum(SecEUserOwnerType.SITE);
        siteApiSecUser.setOwnerId(aamSite.getId());
        return siteApiSecUser;
    }
    /*
        SITE-WIDE API END
     */


    private List<Integer> getPorts(MsgbtLlTcpsrv tcp, MsgbtLlTcpsrv tls) throws Exception {
        // Asks the service to refresh port statistics, then reads them on a one-thread scheduler
        // 100 ms later, and get blocks until that read finishes. A failing read surfaces as an
        // ExecutionException. The executor is created per call and shut down in finally, whether
        // the read succeeds or fails.
        ScheduledExecutorService executorService = Executors.newScheduledThreadPool(1);

        // Keeps only ports marked as this host's own, then drops the ones equal to either
        // listener's current port. Example: own ports [5000, 5001, 8080] with TCP 5000 and TLS
        // 5001 yield [8080].
        Callable<List<Integer>> taskGetPorts = () -> netIpPortStatDao.getIpPortStats().stream()
                .filter(NetIpPortStatBase::getOwn)
                .map(NetIpPortStatBase::getPort)
                .filter(i -> !i.equals(tcp.getCfg_port()) && !i.equals(tls.getCfg_port()))
                .toList();

        // Read the port statistics shortly after requesting their refresh
        netIpPortStatService.updateUsedPorts();
        ScheduledFuture<List<Integer>> scheduledFuture =
                executorService.schedule(taskGetPorts, 100, TimeUnit.MILLISECONDS);

        try {
            return scheduledFuture.get();
        } finally {
            executorService.shutdown();
        }
    }

}
