/*
 * Lists, reads, updates and deletes SIP microphone and C6110 devices, along with the numbered
 * function buttons stored as accessory controls on a device's first accessory. Reads turn device
 * rows into JSON through shortToJson, registrarToJson and the toJson consumer, which works out
 * each control's function type from its target source, zone and playlist. Writes go through
 * fromJson, whose saveFunction, deleteFunctionIfExists and funcFromJson check each function,
 * create or reuse the zone links, temporary playlists and sources it needs, and then save the
 * control. Every public method runs in the class-level transaction. updateSipMic, deleteSipMic and
 * the source-and-zone deleteSipMicFunc also retry on SaveException, with attempt count and delay
 * read from configuration.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.LibraryItemJson;
import com.dortedex.aam.admin.api.json.SourcePriorityGroup;
import com.dortedex.aam.admin.apiweb.v1.controller.sipmic.RegisteredEnum;
import com.dortedex.aam.admin.apiweb.v1.controller.sipmic.SipMicFuncJson;
import com.dortedex.aam.admin.apiweb.v1.controller.sipmic.SipMicFuncType;
import com.dortedex.aam.admin.apiweb.v1.controller.sipmic.SipMicJson;
import com.dortedex.aam.admin.apiweb.v1.controller.sipmic.SipMicShortJson;
import com.dortedex.aam.admin.apiweb.v1.controller.sipmic.SourceShortJson;
import com.dortedex.aam.admin.apiweb.v1.controller.sipmic.ZoneShortInfoJson;
import com.dortedex.aam.admin.db.model.sub.AamCategory;
import com.dortedex.aam.admin.db.model.sub.AamDev;
import com.dortedex.aam.admin.db.model.sub.AamDevAccessory;
import com.dortedex.aam.admin.db.model.sub.AamDevAccessoryControl;
import com.dortedex.aam.admin.db.model.sub.AamDevSource;
import com.dortedex.aam.admin.db.model.sub.AamLibraryItem;
import com.dortedex.aam.admin.db.model.sub.AamPlaylist;
import com.dortedex.aam.admin.db.model.sub.AamPlaylistItem;
import com.dortedex.aam.admin.db.model.sub.AamProp;
import com.dortedex.aam.admin.db.model.sub.AamPropSource;
import com.dortedex.aam.admin.db.model.sub.AamZone;
import com.dortedex.aam.admin.db.model.sub.SipStackRegistrar;
import com.dortedex.aam.admin.enums.AamFsResultStatus;
import com.dortedex.aam.admin.enums.SipEMsgUserAgentType;
import com.dortedex.aam.admin.error.SchedulerExceptionCodes;
import com.dortedex.aam.admin.error.SipMicExceptionCodes;
import com.dortedex.aam.admin.error.SourceExceptionCodes;
import com.dortedex.aam.admin.orm.dao.AamCategoryDao;
import com.dortedex.aam.admin.orm.dao.AamDevAccessoryControlDao;
import com.dortedex.aam.admin.orm.dao.AamDevAccessoryDao;
import com.dortedex.aam.admin.orm.dao.AamDevDao;
import com.dortedex.aam.admin.orm.dao.AamDevSourceDao;
import com.dortedex.aam.admin.orm.dao.AamLibraryItemDao;
import com.dortedex.aam.admin.orm.dao.AamPlaylistDao;
import com.dortedex.aam.admin.orm.dao.AamPlaylistItemDao;
import com.dortedex.aam.admin.orm.dao.AamPropDao;
import com.dortedex.aam.admin.orm.dao.AamPropSourceDao;
import com.dortedex.aam.admin.orm.dao.AamSiteDao;
import com.dortedex.aam.admin.orm.dao.AamTemporaryDao;
import com.dortedex.aam.admin.orm.dao.AamUserDao;
import com.dortedex.aam.admin.orm.dao.AamZoneDao;
import com.dortedex.aam.admin.orm.dao.DbItfActiveInstancesDao;
import com.dortedex.aam.admin.orm.dao.SipStackRegistrarDao;
import com.dortedex.aam.admin.util.AamResultStatusUtil;
import com.dortedex.aam.admin.util.AamTemporaryUtil;
import com.dortedex.aam.admin.util.FirmwareUtil;

import com.dortedex.aam.admin.error.ServerExceptionCodes;
import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.ExceptionCodesUtils;
import cz.nn.common.spring.web.error.Validate;
import cz.nn.netspeaker.common.gen.enums.DevEType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamControlTargetType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamControlType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamPropType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamTemporaryType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType;
import cz.nn.nnmapper.exception.NoRecordException;
import cz.nn.nnmapper.exception.SaveException;

import java.beans.ConstructorProperties;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.lang.NonNull;
import org.springframework.retry.annotation.Backoff;
import org.springframework.retry.annotation.Retryable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import static com.dortedex.aam.admin.error.SipMicExceptionCodes.AXIS_AAM_SIP_MIC_NOT_FOUND;
import static org.openapitools.jackson.nullable.JsonNullable.of;
import static org.springframework.http.HttpStatus.INTERNAL_SERVER_ERROR;
import static org.springframework.http.HttpStatus.NOT_FOUND;
import static org.springframework.http.HttpStatus.SERVICE_UNAVAILABLE;

/**
 * Lombok builds one constructor over the final fields in their declaration order, and the
 * ConstructorProperties names are matched by position, so adding or reordering a field means
 * editing this name list in the same way.
 */
@Transactional
@Service
@RequiredArgsConstructor( onConstructor = @__(@ConstructorProperties( {
            "aamDevDao", "aamDevAccessoryControlDao", "aamDevSourceDao", "aamZoneDao",
            "aamPropSourceDao", "zoneService", "aamPropDao", "aamPlaylistDao",
            "aamCategoryDao", "aamPlaylistItemDao", "aamLibraryItemDao", "aamDevAccessoryDao",
            "sipStackRegistrarDao", "aamSiteDao", "aamTemporaryDao", "dbItfActiveInstancesDao",
            "aamUserDao" })))
public class SipMicServiceImpl implements SipMicService{
    
    private static final Logger LOGGER = LoggerFactory.getLogger(SipMicServiceImpl.class);

    private final AamDevDao aamDevDao;

    private final AamDevAccessoryControlDao aamDevAccessoryControlDao;

    private final AamDevSourceDao aamDevSourceDao;

    private final AamZoneDao aamZoneDao;

    private final AamPropSourceDao aamPropSourceDao;

    private final ZoneService zoneService;

    private final AamPropDao aamPropDao;

    private final AamPlaylistDao aamPlaylistDao;

    private final AamCategoryDao aamCategoryDao;

    private final AamPlaylistItemDao aamPlaylistItemDao;

    private final AamLibraryItemDao aamLibraryItemDao;

    private final AamDevAccessoryDao aamDevAccessoryDao;

    private final SipStackRegistrarDao sipStackRegistrarDao;

    private final AamSiteDao aamSiteDao;
    
    private final AamTemporaryDao aamTemporaryDao;

    private final DbItfActiveInstancesDao dbItfActiveInstancesDao;

    private final AamUserDao aamUserDao;
    
    // Minimum firmware for a registered C6110 to be flagged changeable; it is compared through
    // FirmwareUtil rather than as a plain string.
    private static final String SUPPORTED_FROM_FW_VERSION = "12.6.66";
    
    // Device type codes that count as compatible when a registrar reports some other user agent;
    // any device type outside this list is reported as INCOMPATIBLE_USER_AGENT.
    private static final List<Integer> COMPATIBLE_USER_AGENTS = List.of(
        DevEType.AXIS_SIP_MIC.getCode(), 
        DevEType.AXIS_C6110.getCode());

    // Static because it uses no DAO: builds the list entry for a stored device from its name,
    // string id and, when one exists, the registrar of its SIP stack user.
    static Function<AamDev, SipMicShortJson> shortToJson = aamDev -> {
        SipMicShortJson sipMicShortJson = new SipMicShortJson();
        sipMicShortJson.setName(aamDev.getName());
        sipMicShortJson.setMac(aamDev.getStringid());
        // Stays UNREGISTERED when the device has no SIP user or no registrar, or when the
        // registrar's agent is not matched below but the device type is compatible.
        sipMicShortJson.setStatus(RegisteredEnum.UNREGISTERED);
        
        // The registrar's user agent type, not the device type, picks the branch; a device can be
        // stored as one type and registered from another agent.
        if (aamDev.getSipStackUser() != null && 
            aamDev.getSipStackUser().getSipStackRegistrar() != null) {

            if (SipEMsgUserAgentType.NN_SIP_MIC.getCode() == aamDev.getSipStackUser().getSipStackRegistrar().getUaType()) {
                sipMicShortJson.setStatus(RegisteredEnum.REGISTERED);
                sipMicShortJson.setIsSipMic(true);
                sipMicShortJson.setIpAddress(aamDev.getSipStackUser().getSipStackRegistrar().getUriHostname());
            } else if (SipEMsgUserAgentType.C6110.getCode() == aamDev.getSipStackUser().getSipStackRegistrar().getUaType()) {
                sipMicShortJson.setStatus(RegisteredEnum.REGISTERED);
                sipMicShortJson.setIsChangeable(aamDev.getAamDisDev() == null || FirmwareUtil.isFirmwareCompatible(aamDev.getAamDisDev().getFwversion(), SUPPORTED_FROM_FW_VERSION));
                sipMicShortJson.setIsSipMic(false);
                sipMicShortJson.setIpAddress(aamDev.getSipStackUser().getSipStackRegistrar().getUriHostname());
            } else if(SipEMsgUserAgentType.AXIS_GENERIC.getCode() == aamDev.getSipStackUser().getSipStackRegistrar().getUaType()
                || !COMPATIBLE_USER_AGENTS.contains(aamDev.getType())) {
                sipMicShortJson.setStatus(RegisteredEnum.INCOMPATIBLE_USER_AGENT);
            }
        }
        // An unset flag becomes true, so every entry outside the C6110 branch ends up changeable,
        // while a false from that branch stays false.
        sipMicShortJson.setIsChangeable(sipMicShortJson.getIsChangeable() == null || sipMicShortJson.getIsChangeable());
        // The device type settles the final isSipMic value, replacing whatever the branches above
        // set.
        sipMicShortJson.setIsSipMic(DevEType.AXIS_SIP_MIC.equals(aamDev.getTypeEnum()));
        return sipMicShortJson;
    };

    // Builds entries for C6110 registrations that have no stored device; these are never
    // changeable and never flagged as SIP mics.
    static Function<SipStackRegistrar, SipMicShortJson> registrarToJson = registrar -> {
        SipMicShortJson sipMicShortJson = new SipMicShortJson();

        // A validity timestamp in year 1601 is reported as UNREGISTERED, and any other year as
        // REGISTERED.
        if (registrar.getValidto().getYear() == 1601) {
            sipMicShortJson.setStatus(RegisteredEnum.UNREGISTERED);
        } else {
            sipMicShortJson.setStatus(RegisteredEnum.REGISTERED);
        }

        sipMicShortJson.setIpAddress(registrar.getUriIpaddr());
        sipMicShortJson.setName(registrar.getUaName());
        sipMicShortJson.setIsChangeable(false);
        sipMicShortJson.setIsSipMic(false);
        return sipMicShortJson;
    };
    
    @Override
    public List<SipMicShortJson> getSipMics() {
        List<AamDev> sipMicDevices = aamDevDao.getSipMicDevices();
        List<SipMicShortJson> sipMicShortJsons = sipMicDevices.stream().map(shortToJson).toList();
        // Gets registrations for the C6110 agent, minus those already tied to a stored C6110
        // device, so the same phone is not listed twice.
        List<SipStackRegistrar> sipStackRegistrars = getSipStackRegistrars(sipMicDevices);
        List<SipMicShortJson> sipSpellJsons = sipStackRegistrars.stream().map(registrarToJson).toList();

        List<SipMicShortJson> mergedList = new ArrayList<>();
        mergedList.addAll(sipMicShortJsons);
        mergedList.addAll(sipSpellJsons);

        return mergedList;
    }

    // With SIP user ids 7 and 9 taken by stored C6110 devices, asks the DAO for C6110 registrars
    // excluding those ids; with none taken, the unfiltered query is used.
    private List<SipStackRegistrar> getSipStackRegistrars(List<AamDev> sipMicDevices) {
        List<Integer> mrSpellDuplicates = getMrSpellSipIds(sipMicDevices);
        if(mrSpellDuplicates != null && !mrSpellDuplicates.isEmpty()) { // NOSONAR
            return sipStackRegistrarDao.findByUserAgentWithExcludes(DevEType.AXIS_C6110.getMn(), mrSpellDuplicates);
        } else {
            return sipStackRegistrarDao.findByUserAgent(DevEType.AXIS_C6110.getMn());
        }
    }

    // Collects the SIP stack user ids of stored C6110 devices that have a SIP user; devices of
    // other types or without a user add nothing.
    private static List<Integer> getMrSpellSipIds(List<AamDev> sipMicDevices) {
        return sipMicDevices
            .stream()
            .filter(a -> a.getType().equals(DevEType.AXIS_C6110.getCode()) && a.getSipStackUser() != null)
            .map(a -> a.getSipStackUser().getId())
            .toList();
    }

    // Instance field rather than static because resolving function targets needs the DAOs; it
    // fills a JsonNullable-based SipMicJson from a device and its first accessory's controls.
    BiConsumer<AamDev, SipMicJson> toJson = new BiConsumer<AamDev, SipMicJson>() {
        @Override
        public void accept(AamDev aamDev, SipMicJson sipMicJson) {
            // Values are wrapped with JsonNullable.of so each field is serialised as present even
            // when the value is null.
            sipMicJson.setName(of(aamDev.getName()));
            sipMicJson.setMac(of(aamDev.getStringid()));
            sipMicJson.setStatus(of(RegisteredEnum.UNREGISTERED));

            if (aamDev.getSipStackUser() != null &&
                aamDev.getSipStackUser().getSipStackRegistrar() != null) {

                if (SipEMsgUserAgentType.NN_SIP_MIC.getCode() == aamDev.getSipStackUser().getSipStackRegistrar().getUaType()) {
                    sipMicJson.setStatus(of(RegisteredEnum.REGISTERED));
                    sipMicJson.setIpAddress(of(aamDev.getSipStackUser().getSipStackRegistrar().getUriHostname()));
                } else if (SipEMsgUserAgentType.C6110.getCode() == aamDev.getSipStackUser().getSipStackRegistrar().getUaType()) {
                    sipMicJson.setStatus(of(RegisteredEnum.REGISTERED));
                    sipMicJson.setIpAddress(of(aamDev.getSipStackUser().getSipStackRegistrar().getUriHostname()));
                    sipMicJson.setIsSipMic(false);
                } else if (aamDev.getType() != DevEType.AXIS_C6110.getCode() && aamDev.getType() != DevEType.AXIS_SIP_MIC.getCode()) {
                    sipMicJson.setStatus(of(RegisteredEnum.INCOMPATIBLE_USER_AGENT));

                }
            }
            sipMicJson.setIsSipMic(DevEType.AXIS_SIP_MIC.equals(aamDev.getTypeEnum()));
            // Only the first accessory is read; controls whose id is outside 1 to 12 are ignored,
            // and a repeated id makes the later control overwrite the earlier one.
            if (!aamDev.getDevAccessories().isEmpty()) {
                List<AamDevAccessoryControl> accessoryControls = aamDev.getDevAccessories().get(0).getControls();
                for (AamDevAccessoryControl ctrl : accessoryControls) {
                    if (ctrl.getControlid() == 1) {
                        sipMicJson.setFunc1(of(toSipMicFuncJson(ctrl)));
                    }

                    if (ctrl.getControlid() == 2) {
                        sipMicJson.setFunc2(of(toSipMicFuncJson(ctrl)));
                    }

                    if (ctrl.getControlid() == 3) {
                        sipMicJson.setFunc3(of(toSipMicFuncJson(ctrl)));
                    }

                    if (ctrl.getControlid() == 4) {
                        sipMicJson.setFunc4(of(toSipMicFuncJson(ctrl)));
                    }

                    if (ctrl.getControlid() == 5) {
                        sipMicJson.setFunc5(of(toSipMicFuncJson(ctrl)));
                    }

                    if (ctrl.getControlid() == 6) {
                        sipMicJson.setFunc6(of(toSipMicFuncJson(ctrl)));
                    }

                    if (ctrl.getControlid() == 7) {
                        sipMicJson.setFunc7(of(toSipMicFuncJson(ctrl)));
                    }

                    if (ctrl.getControlid() == 8) {
                        sipMicJson.setFunc8(of(toSipMicFuncJson(ctrl)));
                    }

                    if (ctrl.getControlid() == 9) {
                        sipMicJson.setFunc9(of(toSipMicFuncJson(ctrl)));
                    }

                    if (ctrl.getControlid() == 10) {
                        sipMicJson.setFunc10(of(toSipMicFuncJson(ctrl)));
                    }

                    if (ctrl.getControlid() == 11) {
                        sipMicJson.setFunc11(of(toSipMicFuncJson(ctrl)));
                    }

                    if (ctrl.getControlid() == 12) {
                        sipMicJson.setFunc12(of(toSipMicFuncJson(ctrl)));
                    }
                }
            }
        }

        // Turns one stored control back into the API function. A null result, from a missing
        // target or prop source, is still wrapped and set by the caller, so that slot reads as an
        // explicit null.
        public SipMicFuncJson toSipMicFuncJson(AamDevAccessoryControl ctrl) {
            SipMicFuncJson sipMicFuncJson = new SipMicFuncJson();
            sipMicFuncJson.setName(of(ctrl.getName()));
            sipMicFuncJson.setEnabled(of(ctrl.getEnable()));
            SipMicFuncType type;
            // A paging call reads back as TALKBACK when its target source is PAGING_2WAY and as
            // CALL_TO_ZONE otherwise, so a CALL_TO_ZONE saved with a two-way source is returned as
            // TALKBACK.
            if (ctrl.getType() == NetspkEAamControlType.PAGING_CALL.getCode()) {
                AamDevSource aamDevSource = aamDevSourceDao.getAamDevSource(ctrl.getTargetid());
                type = aamDevSource.getTypeEnum() == NetspkEAamSourceType.PAGING_2WAY ? SipMicFuncType.TALKBACK : SipMicFuncType.CALL_TO_ZONE;
                sipMicFuncJson.setSourceId(of(ctrl.getTargetid()));
            } else if (ctrl.getType() == NetspkEAamControlType.PROP_SOURCE_TRIGGER.getCode()) {
                type = SipMicFuncType.PLAY_CLIP;

                if (ctrl.getTargetid() == null) {
                    LOGGER.error("AamDevAccessoryControl has objectid null. The ctrl has id " + ctrl.getId()
                            + " and is for accessory " + ctrl.getAccessoryid());
                    return null;
                }

                Optional<AamPropSource> propSourceOpt = aamPropSourceDao.findById(ctrl.getTargetid());
                if (propSourceOpt.isEmpty()) {
                    LOGGER.error("There is aam dev accessory control " + ctrl.getId() + " objectid " + ctrl.getTargetid() + " for which the aam_prop_source doesn't exist");
                    return null;
                }
                AamPropSource aamPropSource = propSourceOpt.get();
                // The stored numeric priority is mapped back to its priority group; funcFromJson
                // stores the group's lower boundary, so the mapping recovers the group that was
                // requested.
                sipMicFuncJson.setPriority(SourcePriorityGroup.priorityGroup(aamPropSource.getPriority()));
                sipMicFuncJson.setSourceId(of(aamPropSource.getSourceid()));

                AamProp aamProp = aamPropDao.loadPropById(aamPropSource.getPropid());
                // Triggers must link to a zone prop; any other prop kind aborts the whole read
                // with a 500 error instead of skipping the control.
                if (aamProp.getNetspkEAamPropType() != NetspkEAamPropType.ZONE) {
                    throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(ServerExceptionCodes.AAM_PROP_IS_NOT_ZONE, INTERNAL_SERVER_ERROR.value()));
                }
                sipMicFuncJson.setZoneId(of(aamProp.getObjectid()));

                AamDevSource aamDevSource = aamDevSourceDao.getAamDevSource(aamPropSource.getSourceid());
                // A source with a temporary record is the hidden one-file playlist made for
                // SINGLE_FILE, so the type switches from PLAY_CLIP and the file is looked up.
                if (AamTemporaryUtil.isTemporarySource(aamDevSource, aamTemporaryDao)) {
                    type = SipMicFuncType.SINGLE_FILE;
                    List<AamPlaylistItem> items = aamPlaylistItemDao.getPlaylistItems(aamDevSource.getPropid());
                    // An empty temporary playlist leaves the library item unset; more than one
                    // item is treated as an error, since SINGLE_FILE expects exactly one.
                    if (items != null && !items.isEmpty()) {
                        if (items.size() != 1) {
                            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(SchedulerExceptionCodes.AXIS_AAM_MORE_THAN_ONE_ITEM,
                                    SERVICE_UNAVAILABLE.value(), aamDevSource.getPropid()));
                        } else {
                            AamLibraryItem aamLibraryItem = aamLibraryItemDao.findById(items.get(0).getFileid());
                            LibraryItemJson libraryItemJson = new LibraryItemJson();
                            libraryItemJson.setId(items.get(0).getFileid());
                            libraryItemJson.setPath(aamLibraryItem.getPath());
                            // Title comes from the last path element, for example a path ending in
                            // /jingles/intro.mp3 gives intro.mp3, not from the stored library
                            // metadata.
                            libraryItemJson.setTitle(String.valueOf(Paths.get(aamLibraryItem.getPath()).getFileName()));
                            libraryItemJson.setLibraryId(aamLibraryItem.getLibraryid());
                            libraryItemJson.setArtist(aamLibraryItem.getArtist());
                            libraryItemJson.setAlbum(aamLibraryItem.getAlbum());
                            libraryItemJson.setDuration(aamLibraryItem.getDuration() == null ? null : aamLibraryItem.getDuration().doubleValue());
                            sipMicFuncJson.setLibraryItem(of(libraryItemJson));
                        }
                    }
                }
            } else {
                // Only paging calls and prop source triggers can be shown; any other control type
                // on a SIP mic accessory fails the whole read.
                throw new RuntimeException("Unsupported type " + ctrl.getType());
            }
            sipMicFuncJson.setType(of(type));
            return sipMicFuncJson;
        }
    };

    @Override
    @Retryable(value = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}", backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = "retryLogger")
    public void updateSipMic(String mac, SipMicJson sipMicJson) {
        AamDev sipMicDevice = aamDevDao.getSipMicDevice(mac);
        // fromJson saves controls, accessories, sources and links itself; this save then persists
        // the device's own fields, such as the name.
        fromJson.accept(sipMicJson, sipMicDevice);
        aamDevDao.saveSipMicDevice(sipMicDevice);
    }

    // Applies a partial update: a JsonNullable that is undefined leaves the field alone, a present
    // value writes it, and an explicit JSON null on a function deletes it.
    BiConsumer<SipMicJson, AamDev> fromJson = new BiConsumer<SipMicJson, AamDev>() {
        @Override
        public void accept(SipMicJson sipMicJson, AamDev aamDev) {
            // Functions are only handled for the SIP mic device type; any other device, including
            // a C6110, only takes the name.
            if (DevEType.AXIS_SIP_MIC.equals(aamDev.getTypeEnum())) {
                // If there are no accessories create one
                if (aamDev.getDevAccessories().isEmpty()) {
                    // Every later step reads accessory index 0, so an accessory with the fixed
                    // endpoint and type values shown is saved first to get an id.
                    AamDevAccessory aamDevAccessory = new AamDevAccessory();
                    aamDevAccessory.setDevid(aamDev.getId());
                    aamDevAccessory.setEndpointid(-1);
                    aamDevAccessory.setType(2);
                    aamDevAccessory.setZoneBinds(new ArrayList<>());
                    aamDevAccessoryDao.save(aamDevAccessory);
                    aamDev.getDevAccessories().add(aamDevAccessory);
                }

                if (sipMicJson.getName() != null && sipMicJson.getName().isPresent()) {
                    aamDev.setName(sipMicJson.getName().get());
                    // The name is copied to the first accessory as well, keeping device and
                    // accessory names the same.
                    aamDev.getDevAccessories().get(0).setName(sipMicJson.getName().get());
                }

                int accessoryId = aamDev.getDevAccessories().get(0).getId();
                List<AamDevAccessoryControl> accessoryControls = aamDev.getDevAccessories().get(0).getControls();
                // A present, non-null value creates or updates function 1; JsonNullable.of(null)
                // is how an explicit JSON null compares, which deletes the control; an absent
                // field matches neither branch.
                if (sipMicJson.getFunc1().isPresent() && sipMicJson.getFunc1().get() != null) {
                    saveFunction(accessoryId, 1, accessoryControls, sipMicJson.getFunc1().get());
                } else if (sipMicJson.getFunc1().equals(of(null))) {
                    deleteFunctionIfExists(1, accessoryControls);
                }

                if (sipMicJson.getFunc2().isPresent() && sipMicJson.getFunc2().get() != null) {
                    saveFunction(accessoryId, 2, accessoryControls, sipMicJson.getFunc2().get());
                } else if (sipMicJson.getFunc2().equals(of(null))) {
                    deleteFunctionIfExists(2, accessoryControls);
                }

                if (sipMicJson.getFunc3().isPresent() && sipMicJson.getFunc3().get() != null) {
                    saveFunction(accessoryId, 3, accessoryControls, sipMicJson.getFunc3().get());
                } else if (sipMicJson.getFunc3().equals(of(null))) {
                    deleteFunctionIfExists(3, accessoryControls);
                }

                if (sipMicJson.getFunc4().isPresent() && sipMicJson.getFunc4().get() != null) {
                    saveFunction(accessoryId, 4, accessoryControls, sipMicJson.getFunc4().get());
                } else if (sipMicJson.getFunc4().equals(of(null))) {
                    deleteFunctionIfExists(4, accessoryControls);
                }

                if (sipMicJson.getFunc5().isPresent() && sipMicJson.getFunc5().get() != null) {
                    saveFunction(accessoryId, 5, accessoryControls, sipMicJson.getFunc5().get());
                } else if (sipMicJson.getFunc5().equals(of(null))) {
                    deleteFunctionIfExists(5, accessoryControls);
                }

                if (sipMicJson.getFunc6().isPresent() && sipMicJson.getFunc6().get() != null) {
                    saveFunction(accessoryId, 6, accessoryControls, sipMicJson.getFunc6().get());
                } else if (sipMicJson.getFunc6().equals(of(null))) {
                    deleteFunctionIfExists(6, accessoryControls);
                }

                if (sipMicJson.getFunc7().isPresent() && sipMicJson.getFunc7().get() != null) {
                    saveFunction(accessoryId, 7, accessoryControls, sipMicJson.getFunc7().get());
                } else if (sipMicJson.getFunc7().equals(of(null))) {
                    deleteFunctionIfExists(7, accessoryControls);
                }

                if (sipMicJson.getFunc8().isPresent() && sipMicJson.getFunc8().get() != null) {
                    saveFunction(accessoryId, 8, accessoryControls, sipMicJson.getFunc8().get());
                } else if (sipMicJson.getFunc8().equals(of(null))) {
                    deleteFunctionIfExists(8, accessoryControls);
                }

                if (sipMicJson.getFunc9().isPresent() && sipMicJson.getFunc9().get() != null) {
                    saveFunction(accessoryId, 9, accessoryControls, sipMicJson.getFunc9().get());
                } else if (sipMicJson.getFunc9().equals(of(null))) {
                    deleteFunctionIfExists(9, accessoryControls);
                }

                if (sipMicJson.getFunc10().isPresent() && sipMicJson.getFunc10().get() != null) {
                    saveFunction(accessoryId, 10, accessoryControls, sipMicJson.getFunc10().get());
                } else if (sipMicJson.getFunc10().equals(of(null))) {
                    deleteFunctionIfExists(10, accessoryControls);
                }

                if (sipMicJson.getFunc11().isPresent() && sipMicJson.getFunc11().get() != null) {
                    saveFunction(accessoryId, 11, accessoryControls, sipMicJson.getFunc11().get());
                } else if (sipMicJson.getFunc11().equals(of(null))) {
                    deleteFunctionIfExists(11, accessoryControls);
                }

                if (sipMicJson.getFunc12().isPresent() && sipMicJson.getFunc12().get() != null) {
                    saveFunction(accessoryId, 12, accessoryControls, sipMicJson.getFunc12().get());
                } else if (sipMicJson.getFunc12().equals(of(null))) {
                    deleteFunctionIfExists(12, accessoryControls);
                }

            } else if (sipMicJson.getName() != null && sipMicJson.getName().isPresent()) {
                aamDev.setName(sipMicJson.getName().get());
            }
        }

        // Looks up the stored control with this function number in the accessory's list. Without
        // one, a new control is built and saved. With one, it is rebuilt keeping its id, so the
        // save updates that row.
        private void saveFunction(int accessoryid, int functionId, List<AamDevAccessoryControl> controls, SipMicFuncJson json) {
            Optional<AamDevAccessoryControl> adacOpt = controls.stream()
                    .filter(adac -> adac.getControlid() == functionId).findFirst();

            // if the function has not been defined
            if (adacOpt.isEmpty()) {
                // A null original means a missing name or enabled flag in the JSON stays unset
                // rather than falling back to a previous value.
                AamDevAccessoryControl aamDevAccessoryControl = funcFromJson(accessoryid, functionId, json, null);
                aamDevAccessoryControlDao.save(aamDevAccessoryControl);

            } else { // if the function has been defined
                AamDevAccessoryControl existingControl = adacOpt.get();
                AamDevAccessoryControl aamDevAccessoryControl = funcFromJson(accessoryid, functionId, json, existingControl);
                // The existing id is copied so the DAO updates the row instead of inserting a
                // second control with the same function number.
                aamDevAccessoryControl.setId(existingControl.getId());
                aamDevAccessoryControlDao.save(aamDevAccessoryControl);
                // Checked after the save: when the old control pointed at a temporary one-file
                // source and the new type is SINGLE_FILE, more than one playlist item throws,
                // which rolls back the transaction.
                if (existingControl.getType() == NetspkEAamControlType.PROP_SOURCE_TRIGGER.getCode()) {
                    AamPropSource aamPropSource = aamPropSourceDao.findById(existingControl.getTargetid()).orElse(null);
                    if (aamPropSource != null) {
                        AamDevSource aamDevSource = aamDevSourceDao.getAamDevSource(aamPropSource.getSourceid());
                        if (AamTemporaryUtil.isTemporarySource(aamDevSource, aamTemporaryDao) && json.getType().get() == SipMicFuncType.SINGLE_FILE) {
                            List<AamPlaylistItem> items = aamPlaylistItemDao.getPlaylistItems(aamDevSource.getPropid());
                            if (items != null && !items.isEmpty()) {
                                if (items.size() != 1) {
                                    throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(SchedulerExceptionCodes.AXIS_AAM_MORE_THAN_ONE_ITEM,
                                            SERVICE_UNAVAILABLE.value(), aamDevSource.getPropid()));
                                }
                            }
                        }
                    }
                }
            }
        }

        // Removes the control from the in-memory list as well as the database, so the device's
        // collection no longer holds it when updateSipMic saves the device.
        private void deleteFunctionIfExists(int functionId, List<AamDevAccessoryControl> controls) {
            Optional<AamDevAccessoryControl> adacOpt = controls.stream()
                    .filter(adac -> adac.getControlid() == functionId).findFirst();

            // if the function  has been defined delete the function
            if (adacOpt.isPresent()) {
                AamDevAccessoryControl aamDevAccessoryControl = adacOpt.get();
                Integer adacId = aamDevAccessoryControl.getId();
                controls.remove(aamDevAccessoryControl);
                aamDevAccessoryControlDao.delete(adacId);
            }
        }

        // Builds the control row for one function. It starts from the stored control for this
        // accessory and number, or a new one, and sets type and target from the function type
        // after checking the referenced source and zone. It may create links, playlists and
        // sources along the way.
        private AamDevAccessoryControl funcFromJson(int accessoryid, int funcId, SipMicFuncJson func, AamDevAccessoryControl originalAamDevAccessoryControl) {
            AamDevAccessoryControl aamDevAccessoryControl = aamDevAccessoryControlDao.loadByAccessoryIdAndControlId(accessoryid, funcId).orElse(new AamDevAccessoryControl());

            AamDevAccessoryControl aamDevAccessoryControlOld = null;

            // A stored control is loaded a second time as the old state, so its target and type
            // can be compared with the new values at the end.
            if (aamDevAccessoryControl.getId() != null) {
                aamDevAccessoryControlOld = aamDevAccessoryControlDao
                        .loadByAccessoryIdAndControlId(accessoryid, funcId).orElse(new AamDevAccessoryControl());
            }

            // Set the name
            if (func.getName() != null && func.getName().isPresent()) {
                aamDevAccessoryControl.setName(func.getName().get());
            } else if (originalAamDevAccessoryControl != null) {
                aamDevAccessoryControl.setName(originalAamDevAccessoryControl.getName());
            }

            // Set enabled property
            if (func.getEnabled() != null && func.getEnabled().isPresent()) {
                aamDevAccessoryControl.setEnable(func.getEnabled().get());
            } else if (originalAamDevAccessoryControl != null) {
                aamDevAccessoryControl.setEnable(originalAamDevAccessoryControl.getEnable());
            }

            // Every function must name a type; the checks after it also require the ids that type
            // needs, such as sourceId for calls and zoneId for clips.
            Validate.notNull(func.getType(), "func" + funcId + ".type");

            if (func.getType().get() == SipMicFuncType.CALL_TO_ZONE) {
                aamDevAccessoryControl.setType(NetspkEAamControlType.PAGING_CALL.getCode());

                Validate.notNull(func.getSourceId(), "func" + funcId + ".sourceId");

                AamDevSource aamDevSource = aamDevSourceDao.getAamDevSource(func.getSourceId().get());
                // A zone call accepts both one-way and two-way paging sources, while TALKBACK
                // below accepts only two-way ones.
                if (aamDevSource.getTypeEnum() != NetspkEAamSourceType.PAGING
                        && aamDevSource.getTypeEnum() != NetspkEAamSourceType.PAGING_2WAY) {
                    throw AxisErrorException.reportInvalidValue("func" + funcId + ".sourceId",
                            "Not a PAGING (voip) source");
                }

                aamDevAccessoryControl.setTargettype(NetspkEAamControlTargetType.DEV_SOURCE.getCode());
                aamDevAccessoryControl.setTargetid(func.getSourceId().get());
            } else if (func.getType().get() == SipMicFuncType.PLAY_CLIP) {
                aamDevAccessoryControl.setType(NetspkEAamControlType.PROP_SOURCE_TRIGGER.getCode());

                Validate.notNull(func.getSourceId(), "func" + funcId + ".sourceId");
                Validate.notNull(func.getZoneId(), "func" + funcId + ".zoneId");

                AamDevSource aamDevSource = aamDevSourceDao.getAamDevSource(func.getSourceId().get());
                // Because && binds tighter than ||, this rejects any non-playlist source, and any
                // playlist whose category is not ADVERTISEMENT, MUSIC or ANNOUNCEMENT.
                if (aamDevSource.getTypeEnum() != NetspkEAamSourceType.PLAYLIST
                        || aamDevSource.getAamCategory().getTypeEnum() != NetspkEAamSourceCategory.ADVERTISEMENT
                        && aamDevSource.getAamCategory().getTypeEnum() != NetspkEAamSourceCategory.MUSIC
                        && aamDevSource.getAamCategory().getTypeEnum() != NetspkEAamSourceCategory.ANNOUNCEMENT) {

                    throw AxisErrorException.reportInvalidValue("func" + funcId + ".sourceId",
                            "Not a playlist source or not one of categories ADVERTISEMENT, MUSIC or ANNOUNCEMENT");
                }

                AamZone aamZone = aamZoneDao.getAamZone(func.getZoneId().get());
                if (aamZone.getTypeEnum() != NetspkEAamZoneType.CONTENT) {
                    throw AxisErrorException.reportInvalidValue("func" + funcId + ".zoneId", "Not a CONTENT zone");
                }

                // An existing link between this zone and source is reused as is, keeping its
                // stored priority even when the JSON asks for another group.
                Optional<AamPropSource> aamPropSources = aamPropSourceDao.findByZoneAndSource(aamZone.getId(), func.getSourceId().get());

                AamPropSource aamPropSource;
                if (aamPropSources.isEmpty()) {
                    aamPropSource = new AamPropSource();

                    aamPropSource.setSourceid(func.getSourceId().get());
                    aamPropSource.setPropid(aamZone.getAamProp().getId());

                    // Priority defaults to LOW and is stored as the group's lower boundary; the
                    // link must be saved before setPriorityGroup because that call takes the new
                    // link id.
                    SourcePriorityGroup priorityGroup = (func.getPriority() != null) ? (SourcePriorityGroup) func.getPriority() : SourcePriorityGroup.LOW;
                    aamPropSource.setPriority(priorityGroup.lowerBoundary());

                    aamPropSourceDao.saveAamPropSource(aamPropSource);
                    zoneService.setPriorityGroup(aamPropSource.getId(), priorityGroup, aamDevSource.getAamCategory().getTypeEnum());
                } else {
                    aamPropSource = aamPropSources.get();
                }

                aamDevAccessoryControl.setTargettype(NetspkEAamControlTargetType.PROP_SOURCE.getCode());
                aamDevAccessoryControl.setTargetid(aamPropSource.getId());
            } else if (func.getType().get() == SipMicFuncType.SINGLE_FILE) {
                aamDevAccessoryControl.setType(NetspkEAamControlType.PROP_SOURCE_TRIGGER.getCode());

                // SINGLE_FILE names a library file instead of a source; the file is wrapped in a
                // hidden playlist source, which is found or created below.
                Validate.notNull(func.getLibraryItem(), "func" + funcId + ".libraryItem");
                Validate.notNull(func.getLibraryItem().get().getId(), "func" + funcId + ".libraryItem.id");
                Validate.notNull(func.getZoneId(), "func" + funcId + ".zoneId");

                AamZone aamZone = aamZoneDao.getAamZone(func.getZoneId().get());
                if (aamZone.getTypeEnum() != NetspkEAamZoneType.CONTENT) {
                    throw AxisErrorException.reportInvalidValue("func" + funcId + ".zoneId", "Not a CONTENT zone");
                }

                // check if such library item exists
                try{
                    AamLibraryItem libraryItem = aamLibraryItemDao.findById(func.getLibraryItem().get().getId());
                    // A library record whose file-system result maps to PATH_NOT_FOUND counts as
                    // missing, and yields the same 404 as a record that does not exist.
                    if(AamResultStatusUtil.getResultStatus(libraryItem.getResult_type(), libraryItem.getResult_id()).equals(AamFsResultStatus.PATH_NOT_FOUND)){
                        throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(SourceExceptionCodes.AXIS_AAM_LIBRARY_ITEM_NOT_FOUND, HttpStatus.NOT_FOUND.value(), func.getLibraryItem().get().getId()));
                    }
                }catch(NoRecordException e){
                    throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(SourceExceptionCodes.AXIS_AAM_LIBRARY_ITEM_NOT_FOUND, HttpStatus.NOT_FOUND.value(), func.getLibraryItem().get().getId()));
                }

                // Reuse search: playlists holding the file, then their playlist sources, with
                // duplicates removed, then only temporary ones, then their links to the requested
                // zone.
                List<Integer> playlistIds = aamPlaylistItemDao.getPlaylistIdsByFileId(func.getLibraryItem().get().getId());
                List<List<AamDevSource>> devSourceLists = playlistIds.stream()
                        .map(playlistId -> aamDevSourceDao.findSourceByPropId(NetspkEAamSourceType.PLAYLIST, playlistId)).toList();
                List<AamDevSource> devSources = flatten(devSourceLists);
                List<Optional<AamPropSource>> propSourcesOpt = devSources.stream()
                        .filter(aamDevSourceItem -> AamTemporaryUtil.isTemporarySource(aamDevSourceItem, aamTemporaryDao))
                        .map(devSource -> aamPropSourceDao.findByZoneAndSource(func.getZoneId().get(), devSource.getId())).toList();
                List<AamPropSource> propSources = flattenOpt(propSourcesOpt);

                // No temporary source for this file is linked to the zone yet, so a new playlist,
                // source, temporary record, playlist item and zone link are created, in that
                // order.
                if (propSources.isEmpty()) {
                    // Create the source
                    AamDevSource aamDevSource = new AamDevSource();
                    aamDevSource.setTypeEnum(NetspkEAamSourceType.PLAYLIST);

                    AamPlaylist aamPlaylist = new AamPlaylist();
                    // The playlist is saved first, because the source stores the playlist id as
                    // its prop id.
                    aamPlaylistDao.save(aamPlaylist);

                    // Hidden file sources always go into the ANNOUNCEMENT category, and the source
                    // takes the library item title from the request.
                    AamCategory aamCategory = aamCategoryDao.getByType(NetspkEAamSourceCategory.ANNOUNCEMENT.getCode());
                    aamDevSource.setAamCategory(aamCategory);
                    aamDevSource.setPropid(aamPlaylist.getId());
                    aamDevSource.setCategoryid(aamCategory.getId());
                    aamDevSource.setName(func.getLibraryItem().get().getTitle());

                    aamDevSourceDao.saveAamDevSource(aamDevSource);

                    Integer sourceId = aamDevSource.getId();

                    // Create aam_temporary for the source
                    AamTemporaryUtil.createAamTemporary(
                            NetspkEAamTemporaryType.DEV_SOURCE_REF,
                            aamDevSource.getId(),
                            aamSiteDao,
                            aamTemporaryDao,
                            aamUserDao,
                            dbItfActiveInstancesDao
                    );

                    // Create the playlist item
                    AamPlaylistItem item = new AamPlaylistItem();
                    item.setFileid(func.getLibraryItem().get().getId());
                    item.setPlaylistid(aamPlaylist.getId());
                    // The single item gets sequence 1, which is what the one-item checks elsewhere
                    // expect.
                    item.setSequence(1);

                    aamPlaylist.setItems(List.of(new AamPlaylistItem()));
                    aamPlaylistItemDao.saveItem(item);

                    AamPropSource aamPropSource = new AamPropSource();
                    aamPropSource.setSourceid(sourceId);

                    SourcePriorityGroup priorityGroup = (func.getPriority() != null) ? (SourcePriorityGroup) func.getPriority() : SourcePriorityGroup.LOW;
                    aamPropSource.setPriority(priorityGroup.lowerBoundary());
                    aamPropSource.setPropid(aamZone.getAamProp().getId());

                    aamPropSourceDao.saveAamPropSource(aamPropSource);

                    zoneService.setPriorityGroup(aamPropSource.getId(), priorityGroup, aamDevSource.getAamCategory().getTypeEnum());

                    aamDevAccessoryControl.setTargetid(aamPropSource.getId());
                } else {
                    // When several temporary sources already link this file to the zone, the first
                    // one found is reused.
                    aamDevAccessoryControl.setTargetid(propSources.get(0).getId());
                }
                aamDevAccessoryControl.setTargettype(NetspkEAamControlTargetType.PROP_SOURCE.getCode());
            } else if (func.getType().get() == SipMicFuncType.TALKBACK) {
                aamDevAccessoryControl.setType(NetspkEAamControlType.PAGING_CALL.getCode());

                Validate.notNull(func.getSourceId(), "func" + funcId + ".sourceId");

                AamDevSource aamDevSource = aamDevSourceDao.getAamDevSource(func.getSourceId().get());
                if (aamDevSource.getTypeEnum() != NetspkEAamSourceType.PAGING_2WAY) {
                    throw AxisErrorException.reportInvalidValue("func" + funcId + ".sourceId",
                            "Not a PAGING_2WAY (voip) source");
                }

                aamDevAccessoryControl.setTargettype(NetspkEAamControlTargetType.DEV_SOURCE.getCode());
                aamDevAccessoryControl.setTargetid(func.getSourceId().get());
            } else {
                // Reached for a function type this method does not handle; any new SipMicFuncType
                // needs its own branch here and in toSipMicFuncJson.
                throw new IllegalArgumentException("Uknown function type " + func.getType());
            }

            aamDevAccessoryControl.setControlid(funcId);
            aamDevAccessoryControl.setAccessoryid(accessoryid);

            // When the reloaded control now points at another target or has another type, the
            // stored row with that id is deleted before the caller saves the rebuilt control.
            if (aamDevAccessoryControlOld != null && (aamDevAccessoryControlOld.getTargetid().intValue() != aamDevAccessoryControl.getTargetid().intValue()
                    || aamDevAccessoryControlOld.getType().intValue() != aamDevAccessoryControl.getType().intValue())) {
                aamDevAccessoryControlDao.delete(aamDevAccessoryControlOld.getId());
            }
            return aamDevAccessoryControl;
        }
    };

    @Override
    public SipMicJson getSipMic(String mac) {
        // Unlike deleteSipMic, any missing-device handling is left to the DAO's getSipMicDevice.
        AamDev sipMicDevice = aamDevDao.getSipMicDevice(mac);
        SipMicJson sipMicJson = new SipMicJson();
        toJson.accept(sipMicDevice, sipMicJson);
        return sipMicJson;
    }

    @Override
    @Retryable(value = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}", backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = "retryLogger")
    public void deleteSipMic(String mac) {
        // An unknown MAC gives a 404 carrying the MAC, before anything is deleted.
        Optional<AamDev> deviceOpt = aamDevDao.getDevice(mac);

        if(deviceOpt.isEmpty()){
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(AXIS_AAM_SIP_MIC_NOT_FOUND,
                NOT_FOUND.value(), mac));
        }


        AamDev aamDev = deviceOpt.get();

        if (!aamDev.getDevAccessories().isEmpty()) {
            List<AamDevAccessoryControl> ctrls = aamDevAccessoryControlDao.loadByAccessoryId(aamDev.getDevAccessories().get(0).getId());
            for (AamDevAccessoryControl aamDevAccessoryControl : ctrls) {
                // For each clip or file trigger, every control on the same zone-and-source link is
                // removed through deleteSipMicFunc, not only this device's own control.
                if (aamDevAccessoryControl.getType() == NetspkEAamControlType.PROP_SOURCE_TRIGGER.getCode()) {
                    Optional<AamPropSource> propSourceOpt = aamPropSourceDao.findById(aamDevAccessoryControl.getTargetid());
                    // A trigger whose link is already gone is logged and skipped so the rest of
                    // the device can still be deleted.
                    if (propSourceOpt.isEmpty()) {
                        LOGGER.warn("There is aam dev accessory control " + aamDevAccessoryControl.getId() + " objectid " + aamDevAccessoryControl.getTargetid()
                                + " for which the aam_prop_source doesn't exist");
                        continue;
                    }
                    AamPropSource aamPropSource = propSourceOpt.get();
                    AamProp aamProp = aamPropDao.loadPropById(aamPropSource.getPropid());
                    if (aamProp.getNetspkEAamPropType() != NetspkEAamPropType.ZONE) {
                        throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(ServerExceptionCodes.AAM_PROP_IS_NOT_ZONE, INTERNAL_SERVER_ERROR.value()));
                    }

                    // Called on this, so it runs inside the current transaction and retry rather
                    // than through its own proxy.
                    deleteSipMicFunc(aamPropSource.getSourceid(), aamProp.getObjectid());
                }
            }
            // Controls are removed before the device, so no control row is left pointing at a
            // deleted accessory.
            aamDevAccessoryControlDao.deleteByAccessoryId(aamDev.getDevAccessories().get(0).getId());
        }
        aamDevDao.deleteDevice(aamDev.getId());
    }

    @Override
    public List<ZoneShortInfoJson> getZones(Integer sourceId) {
        // Only zones the DAO treats as pure content zones for this source are offered, returned as
        // id and name pairs.
        List<AamZone> pureContentZones = aamZoneDao.getPureContentZones(sourceId);
        return pureContentZones.stream().map(z -> {
            ZoneShortInfoJson zoneShortInfoJson = new ZoneShortInfoJson();
            zoneShortInfoJson.setId(z.getId());
            zoneShortInfoJson.setName(z.getName());
            return zoneShortInfoJson;
        }).toList();
    }

    @Override
    public List<SourceShortJson> getSources(Collection<NetspkEAamSourceType> sourceType, Collection<NetspkEAamSourceCategory> category, Integer zoneId, Boolean hasScheduler) {
        // All filters are passed unchanged to the DAO; a source without a category is returned
        // with a null category.
        List<AamDevSource> sources = aamDevSourceDao.getPureSources(sourceType, category, zoneId, hasScheduler);
        return sources.stream().map(s -> {
            SourceShortJson sourceShortJson = new SourceShortJson();
            sourceShortJson.setCategory(s.getAamCategory() == null ? null : s.getAamCategory().getTypeEnum());
            sourceShortJson.setType(s.getTypeEnum());
            sourceShortJson.setName(s.getName());
            sourceShortJson.setId(s.getId());
            sourceShortJson.setEnabled(s.getEnable());
            return sourceShortJson;
        }).toList();
    }

    @Override
    @Retryable(value = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}", backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = "retryLogger")
    public void deleteSipMicFunc(Integer sourceId, Integer zoneId) {
        // Deletes every control the DAO finds targeting this zone and source, whichever device it
        // belongs to; with none found, nothing happens.
        List<AamDevAccessoryControl> controlsLoadedByZoneAndSource = aamDevAccessoryControlDao.loadByZoneAndSource(zoneId, sourceId);
        for(AamDevAccessoryControl aamDevAccessoryControl : controlsLoadedByZoneAndSource) {
            aamDevAccessoryControlDao.delete(aamDevAccessoryControl.getId());
        }
    }

    @Override
    public boolean isSipMic(@NonNull Integer devId) {
        // The device is looked up by numeric id, and the answer depends only on its stored type.
        AamDev aamDev = aamDevDao.getDevice(devId);
        return aamDev.getTypeEnum().equals(DevEType.AXIS_SIP_MIC);
    }

    @Override
    public void deleteSipMicFunc(String mac, Integer number) {
        Optional<AamDev> devOpt = aamDevDao.getDevice(mac);
        // A missing device and a device of another type both give the same 404 SIP mic not found
        // error.
        if(devOpt.isPresent() && devOpt.get().getTypeEnum() == DevEType.AXIS_SIP_MIC) {
            AamDevAccessory aamDevAccessory = aamDevAccessoryDao.findByDevId(devOpt.get().getId());
            List<AamDevAccessoryControl> devAccessoryControls = aamDevAccessoryControlDao.loadByAccessoryId(aamDevAccessory.getId());
            // Looks for the control with the requested button number; an unknown number gives a
            // 404 that names both the number and the MAC.
            AamDevAccessoryControl devAccessoryControl = devAccessoryControls.stream().filter(control -> control.getControlid() == number).findFirst().orElse(null);
            if(devAccessoryControl == null) {
                throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(SipMicExceptionCodes.AXIS_AAM_ACCESSORY_CONTROL_NUM_NOT_FOUND,
                    NOT_FOUND.value(), number, mac));
            }
            aamDevAccessoryControlDao.delete(devAccessoryControl.getId());
        } else {
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(SipMicExceptionCodes.AXIS_AAM_SIP_MIC_NOT_FOUND,
                NOT_FOUND.value(), mac));
        }
    }

    @Override
    public SipMicJson toSipMicJson(AamDev aamDev) {
        SipMicJson sipMicJson = new SipMicJson();
        toJson.accept(aamDev, sipMicJson);
        return sipMicJson;
    }

    // Keeps the prop sources that were found, in input order, and drops empty lookups.
    private List<AamPropSource> flattenOpt(List<Optional<AamPropSource>> propSourcesOpt) {
        List<AamPropSource> result = new ArrayList<>();
        for( Optional<AamPropSource> propSourceOpt: propSourcesOpt) {
            propSourceOpt.ifPresent(result::add);
        }
        return result;
    }

    // Joins the lists and keeps only the first source seen for each id, for example [[s1, s2],
    // [s2, s3]] becomes [s1, s2, s3].
    private List<AamDevSource> flatten(List<List<AamDevSource>> devSourceLists) {
        List<AamDevSource> result = new ArrayList<>();
        for( List<AamDevSource> devSourceList: devSourceLists) {
            for( AamDevSource aamDevSource: devSourceList) {
                if(!containsId(result, aamDevSource.getId())) {
                    result.add(aamDevSource);
                }
            }
        }
        return result;
    }

    // Ids are compared as int values because == on two Integer objects compares references, which
    // can fail for equal ids above the small-value cache.
    private boolean containsId(List<AamDevSource> list, Integer id) {
        for( AamDevSource aamDevSource: list) {
            if(aamDevSource.getId().intValue() == id.intValue()) {
                return true;
            }
        }
        return false;
    }
}
