/*
 * Reads and updates the global admin configuration: the multicast address ranges kept in the
 * leader site's address container, the port stored on the message channel's TCP server record, and
 * the login and password of the user who is signed in. Reads turn database records into JSON
 * objects. Updates load the current record, apply the JSON values and save; a SaveException makes
 * Spring Retry run the whole method again, using the datasource retry properties. The current user
 * is taken from the Spring Security context and then looked up by login among users of the SITE
 * owner type. Because of the class-level @Transactional, each public method runs in a transaction.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.GlobalServerJson;
import com.dortedex.aam.admin.api.json.NetManagementJson;
import com.dortedex.aam.admin.api.json.UserJson;
import com.dortedex.aam.admin.db.model.sub.AamSite;
import com.dortedex.aam.admin.db.model.sub.MsgbtChan;
import com.dortedex.aam.admin.db.model.sub.NetAddrContainer;
import com.dortedex.aam.admin.db.model.sub.NetAddrRange;
import com.dortedex.aam.admin.error.ServerExceptionCodes;
import com.dortedex.aam.admin.orm.dao.AamSiteDao;
import com.dortedex.aam.admin.orm.dao.MsgbtChanDao;
import com.dortedex.aam.admin.orm.dao.NetAddrContainerDao;
import com.dortedex.aam.admin.orm.dao.NetAddrRangeDao;
import com.dortedex.aam.admin.util.GlobalSettingsIFServiceUtil;
import com.dortedex.aam.admin.util.IPRange;
import com.dortedex.aam.admin.util.IPRangeUtil;

import cz.nn.common.basic.data.Elvis;
import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.ExceptionCodesUtils;
import cz.nn.common.spring.web.error.Validate;
import cz.nn.common.spring.web.security.SecurityServiceConfig;
import cz.nn.common.spring.web.security.dao.UserManageDao;
import cz.nn.common.spring.web.security.model.sub.SecUsers;
import cz.nn.netspeaker.common.gen.enums.NetEAddrContainerOwnerType;
import cz.nn.netspeaker.common.gen.enums.SecEUserOwnerType;
import cz.nn.nnmapper.exception.SaveException;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.http.HttpStatus;
import org.springframework.retry.annotation.Backoff;
import org.springframework.retry.annotation.Retryable;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.oauth2.core.DefaultOAuth2AuthenticatedPrincipal;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class ConfigServiceImpl implements ConfigService {
    private static final String ROLE_ADMIN = "ROLE_ADMIN";

    private final MsgbtChanDao msgbtChanDao;
    private final UserManageDao userManageDao;
    private final NetAddrContainerDao netAddrContainerDao;
    private final NetAddrRangeDao netAddrRangeDao;
    private final AamSiteDao aamSiteDao;
    private final SecurityServiceConfig securityServiceConfig;

    /**
     * All collaborators arrive through the constructor and are kept in final fields, so the
     * service has no mutable state of its own apart from the two mapper fields at the end.
     */
    public ConfigServiceImpl(MsgbtChanDao msgbtChanDao,
                             UserManageDao userManageDao,
                             NetAddrContainerDao netAddrContainerDao,
                             NetAddrRangeDao netAddrRangeDao,
                             AamSiteDao aamSiteDao,
                             SecurityServiceConfig securityServiceConfig
    ) {
        this.msgbtChanDao = msgbtChanDao;
        this.userManageDao = userManageDao;
        this.netAddrContainerDao = netAddrContainerDao;
        this.netAddrRangeDao = netAddrRangeDao;
        this.aamSiteDao = aamSiteDao;
        this.securityServiceConfig = securityServiceConfig;
    }

    @Override
    public GlobalServerJson getGlobalServer() {
        // The container is the one owned by the leader site's property record under the
        // AAM_PROP_MCAST_IP_ADDR owner type, the same one updateGlobalServer writes to.
        NetAddrContainer netAddrContainer = getGlobalNetAddrContainer();
        GlobalServerJson globalServerJson = new GlobalServerJson();
        // The type name is a fixed label; only the range string below comes from the database.
        globalServerJson.setAddrTypeName("Streaming interface");

        List<NetAddrRange> ranges = netAddrContainer.getRanges();
        List<IPRange> ipRanges = new ArrayList<>();
        // Each stored range becomes an IPRange built from its base address and size, and
        // IPRangeUtil then joins the list into the single string the client sees.
        for (NetAddrRange netAddrRange : ranges) {
            IPRange ipRange = new IPRange(netAddrRange.getBase(), netAddrRange.getSize());
            ipRanges.add(ipRange);
        }
        String ipRangesToString = IPRangeUtil.ipRangesToString(ipRanges);
        globalServerJson.setMcastRange(ipRangesToString);

        return globalServerJson;
    }

    @Override
    public NetManagementJson getNetManagement() {
        MsgbtChan msgbtChan = msgbtChanDao.getMsgbtChan();
        NetManagementJson msgbtJson = new NetManagementJson();
        // Only the speaker port is copied, read from the channel's TCP server record.
        msgbtChanToMsgbtJson.accept(msgbtChan, msgbtJson);
        return msgbtJson;
    }

    /**
     * On a SaveException the whole method runs again, so each attempt re-reads the channel and
     * applies the JSON to fresh state. The attempt count and delay come from properties, and the
     * retryLogger bean observes the attempts.
     */
    @Retryable(
            value = {SaveException.class},
            maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"),
            listeners = {"retryLogger"})
    @Override
    public void updateNetManagement(NetManagementJson msgbtJson) {
        MsgbtChan msgbtChan = msgbtChanDao.getMsgbtChan();
        // If the channel has no TCP server record, the mapper throws MSGBT_LL_TCPSRV_NOT_INIT
        // before anything is saved.
        msgbtJsonToMsgbtChan.accept(msgbtJson, msgbtChan);
        msgbtChanDao.saveMsgbtChan(msgbtChan);
    }

    @Retryable(
            value = {SaveException.class},
            maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"),
            listeners = {"retryLogger"})
    @Override
    public void updateGlobalServer(GlobalServerJson globalServerJson) {
        // An empty range string is rejected here, before it is parsed.
        Validate.notEmpty(globalServerJson.getMcastRange(), "mcastRange");
        String mcastRange = globalServerJson.getMcastRange();
        // The text is parsed into IPRange values; the accepted syntax is defined by IPRangeUtil.
        List<IPRange> ipRanges = IPRangeUtil.ipRanges(mcastRange);
        NetAddrContainer globalNetAddrContainer = getGlobalNetAddrContainer();
        // The ranges are stored under the container's own owner id and the multicast owner type.
        // Because this is a call on this instance, not through the Spring proxy, the retry comes
        // from this method's annotation and not from saveContainerRanges's.
        saveContainerRanges(NetEAddrContainerOwnerType.AAM_PROP_MCAST_IP_ADDR, globalNetAddrContainer.getOwnerid(), ipRanges);
    }

    private NetAddrContainer getGlobalNetAddrContainer() {
        // The global multicast container hangs off the property record of the private leader site;
        // the container is looked up by owner type code plus that property id.
        AamSite globalSite = aamSiteDao.getPrivateLeaderSite();
        NetAddrContainer globalNetAddrContainer = netAddrContainerDao.getNetAddrContainer(NetEAddrContainerOwnerType.AAM_PROP_MCAST_IP_ADDR.getCode(), globalSite.getAamProp().getId());
        return globalNetAddrContainer;
    }

    @Retryable(
            value = {SaveException.class},
            maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"),
            listeners = {"retryLogger"})
    @Override
    public void saveContainerRanges(NetEAddrContainerOwnerType ownerType, Integer ownerId, List<IPRange> ipRanges) {
        // All the work, including how existing ranges are replaced, happens in
        // GlobalSettingsIFServiceUtil, which gets both DAOs.
        GlobalSettingsIFServiceUtil.saveContainerRanges(ownerType, ownerId, ipRanges, netAddrContainerDao, netAddrRangeDao);
    }

    @Override
    public UserJson getAdminuser() {
        // Only the login is returned; lookup fails with UsernameNotFoundException if no SITE user
        // matches the current principal.
        SecUsers adminUser = getUserByLogin(getUsername());

        UserJson userJson = new UserJson();
        userJson.setUsername(adminUser.getLogin());

        return userJson;
    }

    private String getUsername() {
        // The principal is taken from the current security context's authentication.
        Object principal = Elvis.elvis(SecurityContextHolder.getContext(), SecurityContext::getAuthentication, Authentication::getPrincipal);
        // Two principal kinds are accepted: a Spring Security User from a login, or an OAuth2
        // introspected principal. A missing principal or any other type becomes
        // USER_UNABLE_TO_DETECT with HTTP 500.
        if (principal == null || !(principal instanceof User) && !(principal instanceof DefaultOAuth2AuthenticatedPrincipal)) {
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(ServerExceptionCodes.USER_UNABLE_TO_DETECT, HttpStatus.INTERNAL_SERVER_ERROR.value()));
        }
        if (principal instanceof User) {
            String username = ((User) principal).getUsername();
            return username;
        }
        if (principal instanceof DefaultOAuth2AuthenticatedPrincipal) {
            String username = ((DefaultOAuth2AuthenticatedPrincipal) principal).getName();
            return username;
        }
        throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(ServerExceptionCodes.USER_NAME_UNABLE_TO_GET, HttpStatus.INTERNAL_SERVER_ERROR.value()));
    }

    @Retryable(
            value = {SaveException.class},
            maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"),
            listeners = {"retryLogger"})
    @Override
    public void updateAdminuser(UserJson userJson) {
        // The user to change is always the signed-in one; the JSON cannot pick a different
        // account.
        String currentUserLogin = getUsername();
        SecUsers secUser = getUserByLogin(currentUserLogin);

        // Only fields marked dirty in the request are applied. For example, a body carrying just a
        // password changes the hash and leaves the login as it is.
        if (userJson.isDirtyField(UserJson.Fields.username)) {
            secUser.setLogin(userJson.getUsername());
        }
        if (userJson.isDirtyField(UserJson.Fields.password)) {
            // Hash the password
            final BCryptPasswordEncoder bCryptPasswordEncoder = new BCryptPasswordEncoder();
            // BCrypt adds a fresh random salt on each encode, so the same password gives a
            // different hash each time.
            secUser.setBcrypthash(bCryptPasswordEncoder.encode(userJson.getPassword()));
        }
        // The user is written, and the session ended, only when at least one credential field was
        // sent.
        if (userJson.isDirtyField(UserJson.Fields.username) || userJson.isDirtyField(UserJson.Fields.password)) {
            userManageDao.updateUser(secUser);
            // We need to logout current user because credentials have changed
            securityServiceConfig.logoutCurrentUser();
        }
    }

    private SecUsers getUserByLogin(String username) {
        // A page of two rows ordered by id is enough to tell apart zero, one or several matches,
        // because the decision below uses the total count, not the page contents.
        Pageable pageable = PageRequest.of(0, 2, Sort.by(Sort.Order.asc("id")));
        // The query matches the login and is limited to users whose owner type is SITE.
        Page<SecUsers> usersPage = userManageDao.getUsers(pageable, username, null, SecEUserOwnerType.SITE.getCode());
        if (usersPage.getTotalElements() == 0) {
            // The message is the generic credentials text, so it does not show which login was
            // tried.
            throw new UsernameNotFoundException("Bad credentials");
        }
        if (usersPage.getTotalElements() > 1) {
            throw new RuntimeException("Multiple users with username: " + username);
        }
        // The total is exactly one at this point, so the first element of the page is present.
        SecUsers user = usersPage.get().findFirst().get();
        return user;
    }

    /**
     * Maps a request onto the stored channel: only the speaker port is written, and it goes into
     * the TCP server record, which must already exist.
     */
    BiConsumer<NetManagementJson, MsgbtChan> msgbtJsonToMsgbtChan = new BiConsumer<NetManagementJson, MsgbtChan>() {
        @Override
        public void accept(NetManagementJson msgbtJson, MsgbtChan msgbtChan) {
            if (msgbtChan.getMsgbtLlTcpsrv() == null) {
                throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(ServerExceptionCodes.MSGBT_LL_TCPSRV_NOT_INIT, HttpStatus.INTERNAL_SERVER_ERROR.value()));
            }
            msgbtChan.getMsgbtLlTcpsrv().setCfg_port(msgbtJson.getSpeakerPort());
        }
    };
    /**
     * Maps the stored channel back to JSON by reading the TCP server record's configured port into
     * speakerPort.
     */
    BiConsumer<MsgbtChan, NetManagementJson> msgbtChanToMsgbtJson = new BiConsumer<MsgbtChan, NetManagementJson>() {
        @Override
        public void accept(MsgbtChan msgbtChan, NetManagementJson msgbtJson) {
            msgbtJson.setSpeakerPort(msgbtChan.getMsgbtLlTcpsrv().getCfg_port());
        }
    };

}
