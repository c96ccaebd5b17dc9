/*
 * Spring service behind the zone API, built on DAOs. Zone writes are checked for existence, type,
 * parent and level depth, then written through AamZoneDao. Zone sources are AamPropSource rows
 * under a content zone's ZONE prop, and their numeric priority comes from
 * SourcePriorityGroupService. PUT, merge patch and JSON Patch share one path: a patch is applied
 * to the JSON form of the stored object, validated, reduced to the fields it changes, then written
 * like a PUT body. Deletions cascade to accessory controls and schedulers before rows go. Writes
 * run in REPEATABLE_READ or SERIALIZABLE transactions and are retried on SaveException.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.DeviceJson;
import com.dortedex.aam.admin.api.json.SourcePriorityGroup;
import com.dortedex.aam.admin.api.json.VolumeControlShortJson;
import com.dortedex.aam.admin.api.json.ZoneCreateData;
import com.dortedex.aam.admin.api.json.ZoneJson;
import com.dortedex.aam.admin.api.json.ZoneSourceGlobJson;
import com.dortedex.aam.admin.api.json.ZoneSourceJson;
import com.dortedex.aam.admin.apiweb.v1.controller.scheduler.SchedulerJson;
import com.dortedex.aam.admin.db.model.sub.AamDevSource;
import com.dortedex.aam.admin.db.model.sub.AamPropSet;
import com.dortedex.aam.admin.db.model.sub.AamPropSource;
import com.dortedex.aam.admin.db.model.sub.AamZone;
import com.dortedex.aam.admin.db.model.sub.DbItfSchedulers;
import com.dortedex.aam.admin.error.ZoneExceptionCodes;
import com.dortedex.aam.admin.mapper.ZoneSourceGlobMapper;
import com.dortedex.aam.admin.orm.dao.AamDevAccessoryControlDao;
import com.dortedex.aam.admin.orm.dao.AamDevSinkDao;
import com.dortedex.aam.admin.orm.dao.AamDevSourceDao;
import com.dortedex.aam.admin.orm.dao.AamPropDao;
import com.dortedex.aam.admin.orm.dao.AamPropSetDao;
import com.dortedex.aam.admin.orm.dao.AamPropSourceDao;
import com.dortedex.aam.admin.orm.dao.AamZoneDao;
import com.dortedex.aam.admin.orm.dao.DbItfSchedulersDao;
import com.dortedex.aam.admin.service.intermediate.SchedulerIntermediateService;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.AxisErrorResponse;
import cz.nn.netspeaker.common.gen.enums.DbitfESchedulerType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamControlTargetType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamDefaultBool;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamPropType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType;
import cz.nn.nnmapper.exception.SaveException;

import java.io.StringReader;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonException;
import javax.json.JsonMergePatch;
import javax.json.JsonPatch;
import javax.json.JsonReader;
import javax.json.JsonStructure;
import javax.json.JsonValue;
import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;
import javax.validation.Validator;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Lazy;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.http.HttpStatus;
import org.springframework.retry.annotation.Backoff;
import org.springframework.retry.annotation.Retryable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Transactional;

import static cz.nn.common.spring.web.error.ExceptionCodesUtils.prepareAxisErrorResponse;

/**
 * Zones of the web API. Physical zones form a tree under the root zone (at most {@link #MAX_LEVELS}
 * parent levels); content zones are flat, bind physical zones and have prioritized sources (their
 * ZONE prop's prop sources). Methods are read-only transactions unless they say otherwise.
 */
@Slf4j
@Service
@Transactional(readOnly = true)
public class ZoneServiceImpl implements ZoneService {

    /**
     * Most parent levels a physical zone may have (the root zone has none).
     */
    static final int MAX_LEVELS = 10;

    /**
     * The request field that parent and level errors are attached to, so clients can point at it.
     */
    private static final String PARENT_ZONE_ID = "parentZoneId";

    private final AamZoneDao aamZoneDao;
    private final AamPropDao aamPropDao;
    private final AamPropSourceDao aamPropSourceDao;
    private final AamPropSetDao aamPropSetDao;
    private final AamDevSourceDao aamDevSourceDao;
    private final AamDevSinkDao aamDevSinkDao;
    private final AamDevAccessoryControlDao aamDevAccessoryControlDao;
    private final DbItfSchedulersDao dbItfSchedulersDao;
    /**
     * Gives a zone source its priority when it enters a group: on create, on a group or source
     * change, and in setPriorityGroup.
     */
    private final SourcePriorityGroupService sourcePriorityGroupService;
    private final SchedulerIntermediateService schedulerIntermediateService;
    private final SchedulerService schedulerService;
    private final SourceService sourceService;
    private final ObjectMapper objectMapper;
    private final Validator validator;

    public ZoneServiceImpl(AamZoneDao aamZoneDao, AamPropDao aamPropDao, AamPropSourceDao aamPropSourceDao,
                           AamPropSetDao aamPropSetDao, AamDevSourceDao aamDevSourceDao, AamDevSinkDao aamDevSinkDao,
                           AamDevAccessoryControlDao aamDevAccessoryControlDao, DbItfSchedulersDao dbItfSchedulersDao,
                           SourcePriorityGroupService sourcePriorityGroupService,
                           SchedulerIntermediateService schedulerIntermediateService,
                           @Lazy SchedulerService schedulerService, @Lazy SourceService sourceService,
                           ObjectMapper objectMapper, Validator validator) {
        this.aamZoneDao = aamZoneDao;
        this.aamPropDao = aamPropDao;
        this.aamPropSourceDao = aamPropSourceDao;
        this.aamPropSetDao = aamPropSetDao;
        this.aamDevSourceDao = aamDevSourceDao;
        this.aamDevSinkDao = aamDevSinkDao;
        this.aamDevAccessoryControlDao = aamDevAccessoryControlDao;
        this.dbItfSchedulersDao = dbItfSchedulersDao;
        this.sourcePriorityGroupService = sourcePriorityGroupService;
        this.schedulerIntermediateService = schedulerIntermediateService;
        this.schedulerService = schedulerService;
        this.sourceService = sourceService;
        this.objectMapper = objectMapper;
        this.validator = validator;
    }

    // ---------------------------------------------------------------- zones

    @Override
    public Page<ZoneJson> listZones(List<NetspkEAamZoneType> types, boolean withControlled, Pageable pageable,
                                    String query) {
        // The list and the count use the same filters, so the page total describes the whole
        // filtered set.
        List<ZoneJson> zones = aamZoneDao.findZonesWithNamePrefix(types, pageable, query, withControlled);
        int total = aamZoneDao.countZonesWithNamePrefix(types, query, withControlled);
        addVolumeControls(zones);
        return new PageImpl<>(zones, pageable, total);
    }

    /**
     * On SaveException, Spring Retry repeats the whole call, with the attempt count and delay
     * taken from configuration and each retry reported to the retryLogger listener.
     */
    @Override
    @Transactional(isolation = Isolation.REPEATABLE_READ)
    @Retryable(value = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = "retryLogger")
    public int createZone(ZoneCreateData zoneCreateData) {
        NetspkEAamZoneType type = zoneCreateData.getType();
        // Stays 0 for a content zone, which has no parent.
        int parentParam = 0;
        if (type == NetspkEAamZoneType.PHYSICAL) {
            // Without a parent the zone goes right under the root zone.
            int parentId = zoneCreateData.getParentZoneId() != null
                    ? zoneCreateData.getParentZoneId() : aamZoneDao.getRootZone().getId();
            checkPhysicalParent(parentId);
            // The new zone sits one level below its parent. A parent with 9 parent levels gives 10
            // and passes; a parent with 10 gives 11, which exceeds MAX_LEVELS and fails with 422.
            checkLevels(aamZoneDao.getMaxParentDepth(parentId) + 1);
            parentParam = parentId;
        } else if (type == NetspkEAamZoneType.CONTENT) {
            // Content zones are flat, so any parent given for one is rejected with 422 on
            // parentZoneId.
            if (zoneCreateData.getParentZoneId() != null) {
                throw parentInvalid(zoneCreateData.getParentZoneId());
            }
        } else {
            // Any other type, such as the VOLUME zones used for volume controls, fails with 400,
            // and the response lists the two allowed types.
            throw new AxisErrorException(prepareAxisErrorResponse(ZoneExceptionCodes.AXIS_AAM_ZONE_TYPE_INVALID,
                    HttpStatus.BAD_REQUEST.value(), zoneCreateData.getName(),
                    List.of(NetspkEAamZoneType.PHYSICAL, NetspkEAamZoneType.CONTENT)));
        }
        int zoneId = aamZoneDao.create(parentParam, zoneCreateData);
        log.info("Zone {} ({}) created", zoneId, type);
        return zoneId;
    }

    @Override
    public ZoneJson getZone(int zoneId) {
        // Reads the JSON form directly, so unlike loadZone no type is checked.
        ZoneJson zoneJson = aamZoneDao.findById(zoneId).orElseThrow(() -> zoneNotFound(zoneId));
        addVolumeControls(List.of(zoneJson));
        return zoneJson;
    }

    /**
     * Only id, name and type.
     */
    @Override
    public ZoneJson getRootZone() {
        AamZone root = aamZoneDao.getRootZone();
        ZoneJson zoneJson = new ZoneJson();
        zoneJson.setId(root.getId());
        zoneJson.setName(root.getName());
        zoneJson.setType(root.getTypeEnum());
        return zoneJson;
    }

    @Override
    public Page<DeviceJson> listZoneDevices(Pageable pageable, int zoneId, boolean withControlled) {
        // Only checks that the zone exists (404 if not). A null type accepts zones of any kind.
        loadZone(zoneId, null);
        return aamZoneDao.findDevices(pageable, zoneId, false, withControlled);
    }

    @Override
    public Page<DeviceJson> listZoneDevicesRec(Pageable pageable, int zoneId) {
        loadZone(zoneId, null);
        return aamZoneDao.findDevicesRec(pageable, zoneId);
    }

    /**
     * Writes the fields the request sets.
     */
    @Override
    @Transactional(isolation = Isolation.REPEATABLE_READ)
    @Retryable(value = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = "retryLogger")
    public void updateZone(int zoneId, NetspkEAamZoneType type, ZoneJson zoneJson) {
        // The type from the path must match the stored zone. Passing null as current makes
        // writableFields take each field the body marked dirty, limited to the fields of the
        // zone's stored type.
        AamZone zone = loadZone(zoneId, type);
        applyZoneChanges(zone, writableFields(zone.getTypeEnum(), zoneJson, null));
    }

    @Override
    @Transactional(isolation = Isolation.REPEATABLE_READ)
    @Retryable(value = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = "retryLogger")
    public void mergeZone(int zoneId, NetspkEAamZoneType type, JsonMergePatch jsonMergePatch) {
        // The method reference turns the merge patch into the shared Function, so merge and JSON
        // Patch go through one private method.
        patchZone(zoneId, type, jsonMergePatch::apply);
    }

    @Override
    @Transactional(isolation = Isolation.REPEATABLE_READ)
    @Retryable(value = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = "retryLogger")
    public void patchZone(int zoneId, NetspkEAamZoneType type, JsonPatch jsonPatch) {
        patchZone(zoneId, type, jsonPatch::apply);
    }

    /**
     * The stored zone is patched in its JSON form; the fields whose value the patch changes are
     * written, after the same checks as a PUT body gets.
     */
    private void patchZone(int zoneId, NetspkEAamZoneType type, Function<JsonStructure, JsonValue> patch) {
        AamZone zone = loadZone(zoneId, type);
        // The stored zone's JSON form is the document the patch applies to, and later the baseline
        // that changes are compared against.
        ZoneJson current = aamZoneDao.findById(zoneId).orElseThrow(() -> zoneNotFound(zoneId));
        ZoneJson patched = applyPatch(zoneId, current, patch, ZoneJson.class);
        // A violation surfaces as ConstraintViolationException, not as an AxisErrorException.
        validate(patched);
        // Because current is given, fields are compared by value. A merge of {"name":"A"} on a
        // zone already named A writes no name.
        applyZoneChanges(zone, writableFields(zone.getTypeEnum(), patched, current));
    }

    /**
     * A physical zone is deleted with all its successors, their sinks released; a zone's sources
     * are released with their schedulers.
     */
    @Override
    @Transactional(isolation = Isolation.REPEATABLE_READ)
    @Retryable(value = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = "retryLogger")
    public void deleteZone(int zoneId) {
        AamZone zone = loadZone(zoneId, null);
        // The set keeps the zone itself first and holds each id once, even if a subtree id
        // repeats.
        Set<Integer> zoneIds = new LinkedHashSet<>();
        zoneIds.add(zoneId);
        if (zone.getTypeEnum() == NetspkEAamZoneType.PHYSICAL) {
            zoneIds.addAll(aamZoneDao.getAllSubids(zoneId, NetspkEAamZoneType.PHYSICAL));
        }
        // Zone sources are released one at a time through deletePropSource before any zone row is
        // removed, so their schedulers and accessory controls are deleted with them.
        for (Integer id : zoneIds) {
            aamPropSourceDao.findByZone(id).forEach(propSource -> deletePropSource(propSource.getId()));
        }
        if (zone.getTypeEnum() == NetspkEAamZoneType.PHYSICAL) {
            // For a physical zone the DAO removes the whole subtree. A content zone is removed
            // alone. The logged count includes the zone itself.
            aamZoneDao.deletePhysicalRecursive(zoneId);
        } else {
            aamZoneDao.deleteZone(zoneId);
        }
        log.info("Zone {} deleted ({} zones)", zoneId, zoneIds.size());
    }

    @Override
    public int findMaxChildZoneDepth(int zoneId, NetspkEAamZoneType type) {
        // The given type must match; the depth is then read from the DAO.
        loadZone(zoneId, type);
        return aamZoneDao.getMaxChildDepth(zoneId);
    }

    // ---------------------------------------------------------------- zone sources

    /**
     * Ordered by category, then by decreasing priority; a query keeps the sources whose name starts
     * with it. With a date, each zone source carries the schedulers that have an occurrence from
     * that date on; otherwise all its schedulers.
     */
    @Override
    public Page<ZoneSourceJson> listZoneSources(int zoneId, Pageable pageable, String query, LocalDateTime date) {
        loadZone(zoneId, null);
        // The ZONE prop type code selects prop sources that belong to this zone's prop.
        int zoneObjType = NetspkEAamPropType.ZONE.getCode();
        List<AamPropSource> propSources = aamPropSourceDao.findByObjectIdAndObjectType(zoneId, zoneObjType, query, pageable);
        int total = aamPropSourceDao.countByObjectIdAndObjectType(zoneId, zoneObjType, query);
        // Schedulers for the whole page are loaded in one batch. A zone source with none gets an
        // empty list, and queueable is then false.
        Map<Integer, List<SchedulerJson>> schedulers = schedulersOf(
                propSources.stream().map(AamPropSource::getId).toList(), date);
        List<ZoneSourceJson> content = propSources.stream()
                .map(propSource -> toZoneSourceJson(propSource, schedulers.getOrDefault(propSource.getId(), List.of())))
                .toList();
        return new PageImpl<>(content, pageable, total);
    }

    /**
     * Assigns a source to a content zone at the top of its priority group (LOW when none is
     * given); a source is assigned to a zone once.
     */
    @Override
    @Transactional(isolation = Isolation.SERIALIZABLE)
    @Retryable(value = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = "retryLogger")
    public int createZoneSource(int zoneId, ZoneSourceJson zoneSourceJson) {
        // Only content zones take sources. A physical zone fails with 400.
        loadZone(zoneId, NetspkEAamZoneType.CONTENT);
        // A content zone without its ZONE prop fails with 404 under its own error code.
        Integer propId = aamPropDao.findByObjectIdAndObjectType(zoneId, NetspkEAamPropType.ZONE.getCode())
                .map(prop -> prop.getId())
                .orElseThrow(() -> new AxisErrorException(prepareAxisErrorResponse(
                        ZoneExceptionCodes.AXIS_AAM_PROPERTIES_FOR_ZONE_NOT_FOUND, HttpStatus.NOT_FOUND.value(), zoneId)));
        int sourceId = zoneSourceJson.getSourceId();
        // Fails with 409 when the source is already in this zone.
        checkNotAssigned(zoneId, sourceId);
        AamPropSource propSource = new AamPropSource();
        propSource.setPropid(propId);
        propSource.setSourceid(sourceId);
        // Null enabled or muted values are stored as DEFAULT.
        propSource.setEnableEnum(orDefault(zoneSourceJson.getEnabled()));
        propSource.setMuteEnum(orDefault(zoneSourceJson.getMuted()));
        // The priority depends on the group and on the source's category, with ANY used when the
        // source has none.
        propSource.setPriority(sourcePriorityGroupService.newPriority(zoneSourceJson.getPriorityGroup(),
                categoryOf(sourceId)));
        int id = aamPropSourceDao.createOrUpdateAamPropSource(propSource);
        log.info("Source {} assigned to zone {} as zone source {}", sourceId, zoneId, id);
        return id;
    }

    @Override
    public ZoneSourceJson getZoneSource(int zoneId, int zoneSourceId) {
        AamPropSource propSource = loadZoneSource(zoneId, zoneSourceId);
        // A null date means all of the zone source's schedulers are attached.
        return toZoneSourceJson(propSource, schedulersOf(List.of(zoneSourceId), null)
                .getOrDefault(zoneSourceId, List.of()));
    }

    /**
     * Also deletes the zone source's schedulers (with their events) and the accessory controls
     * that trigger it.
     */
    @Override
    @Transactional(isolation = Isolation.SERIALIZABLE)
    @Retryable(value = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = "retryLogger")
    public void deleteZoneSource(int zoneId, int zoneSourceId) {
        // Checks that the zone source belongs to this zone (404 otherwise) before anything is
        // deleted.
        loadZoneSource(zoneId, zoneSourceId);
        deletePropSource(zoneSourceId);
        log.info("Zone source {} of zone {} deleted", zoneSourceId, zoneId);
    }

    /**
     * Writes the fields the request sets: source, enabled, muted and priority group (the zone
     * source goes to the top of a group it moves to).
     */
    @Override
    @Transactional(isolation = Isolation.SERIALIZABLE)
    @Retryable(value = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = "retryLogger")
    public void updateZoneSource(int zoneId, int zoneSourceId, ZoneSourceJson zoneSourceJson) {
        // The zone source must belong to the zone. applyZoneSourceChanges then writes only the
        // fields the body marked dirty.
        AamPropSource propSource = loadZoneSource(zoneId, zoneSourceId);
        applyZoneSourceChanges(zoneId, propSource, zoneSourceJson);
    }

    @Override
    @Transactional(isolation = Isolation.SERIALIZABLE)
    @Retryable(value = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = "retryLogger")
    public void mergeZoneSource(int zoneId, int zoneSourceId, JsonMergePatch jsonMergePatch) {
        AamPropSource propSource = loadZoneSource(zoneId, zoneSourceId);
        // Only the writable fields take part; the source and schedulers are left out of the document.
        ZoneSourceJson current = new ZoneSourceJson();
        current.setId(propSource.getId());
        current.setSourceId(propSource.getSourceid());
        current.setPriorityGroup(priorityGroupOf(propSource));
        current.setEnabled(propSource.getEnableEnum());
        current.setMuted(propSource.getMuteEnum());
        // A patch that fails to apply becomes a 400 that carries the zone id.
        ZoneSourceJson patched = applyPatch(zoneId, current, jsonMergePatch::apply, ZoneSourceJson.class);
        validate(patched);
        // A fresh object, so only the fields set below count as dirty. A merge that changes only
        // muted marks only muted.
        ZoneSourceJson changes = new ZoneSourceJson();
        if (patched.getSourceId() != current.getSourceId()) {
            changes.setSourceId(patched.getSourceId());
        }
        // Objects.equals handles a null group on either side, for example when the stored priority
        // is null.
        if (!Objects.equals(patched.getPriorityGroup(), current.getPriorityGroup())) {
            changes.setPriorityGroup(patched.getPriorityGroup());
        }
        if (patched.getEnabled() != current.getEnabled()) {
            changes.setEnabled(patched.getEnabled());
        }
        if (patched.getMuted() != current.getMuted()) {
            changes.setMuted(patched.getMuted());
        }
        applyZoneSourceChanges(zoneId, propSource, changes);
    }

    /**
     * Zone sources of content zones in one category, by decreasing priority. precedingId names the
     * zone source just above in the same priority group.
     */
    @Override
    public List<ZoneSourceGlobJson> listZoneSourcesGlob(NetspkEAamSourceCategory category) {
        ZoneSourceGlobMapper mapper = new ZoneSourceGlobMapper();
        // Loads each row's source details through SourceService, one call per row.
        List<ZoneSourceGlobJson> sources = aamPropSourceDao.findZoneSourcesGlobal(category.getCode()).stream()
                .map(raw -> mapper.asJson(raw, sourceService.getSource(Integer.valueOf(raw.getSourceId()))))
                .collect(Collectors.toList());
        // Rows come ordered by decreasing priority. Where two neighbouring rows are in different
        // groups, the lower one's precedingId is cleared. For groups HIGH, HIGH, LOW, the third
        // row loses it. Index 0 keeps what the mapper set.
        for (int i = 1; i < sources.size(); i++) {
            if (sources.get(i - 1).getPriorityGroup() != sources.get(i).getPriorityGroup()) {
                sources.get(i).setPrecedingId(null);
            }
        }
        return sources;
    }

    @Override
    @Transactional
    public void setPriorityGroup(int propSourceId, SourcePriorityGroup priorityGroup,
                                 NetspkEAamSourceCategory category) {
        // Looks the zone source up by id alone, with no zone check, and fails with 404 when it is
        // missing.
        AamPropSource propSource = aamPropSourceDao.findById(propSourceId)
                .orElseThrow(() -> zoneSourceNotFound(propSourceId));
        // The priority is derived from the category passed in, not from the source's own category.
        propSource.setPriority(sourcePriorityGroupService.newPriority(priorityGroup, category));
        aamPropSourceDao.saveAamPropSource(propSource);
        log.debug("Zone source {} moved to priority {} ({})", propSourceId, propSource.getPriority(), priorityGroup);
    }

    // ---------------------------------------------------------------- helpers

    /**
     * The zone with its ZONE prop; 404 when missing, 400 when a type is given and the zone has
     * another.
     */
    private AamZone loadZone(int zoneId, NetspkEAamZoneType type) {
        // A missing zone comes back as null, which becomes 404.
        AamZone zone = aamZoneDao.getAamZone(zoneId);
        if (zone == null) {
            throw zoneNotFound(zoneId);
        }
        if (type != null && zone.getTypeEnum() != type) {
            throw new AxisErrorException(prepareAxisErrorResponse(ZoneExceptionCodes.AXIS_AAM_ZONE_TYPE_INVALID,
                    HttpStatus.BAD_REQUEST.value(), zoneId, type));
        }
        return zone;
    }

    /**
     * Returns the exception instead of throwing it, so it works in orElseThrow suppliers as well
     * as in throw statements.
     */
    private static AxisErrorException zoneNotFound(int zoneId) {
        return new AxisErrorException(prepareAxisErrorResponse(ZoneExceptionCodes.AXIS_AAM_ZONE_NOT_FOUND,
                HttpStatus.NOT_FOUND.value(), zoneId));
    }

    private static AxisErrorException zoneSourceNotFound(int zoneSourceId) {
        return new AxisErrorException(prepareAxisErrorResponse(ZoneExceptionCodes.AXIS_AAM_ZONE_SOURCE_NOT_EXISTS,
                HttpStatus.NOT_FOUND.value(), zoneSourceId));
    }

    private static AxisErrorException parentInvalid(int parentId) {
        AxisErrorResponse response = prepareAxisErrorResponse(ZoneExceptionCodes.AXIS_AAM_ZONE_PARENT_INVALID,
                HttpStatus.UNPROCESSABLE_ENTITY.value(), parentId);
        // Adds an INVALID_DATA field error on parentZoneId that repeats the general message.
        response.getError().addDataFieldError(PARENT_ZONE_ID, "INVALID_DATA", response.getError().getMessage());
        return new AxisErrorException(response);
    }

    private void checkPhysicalParent(int parentId) {
        // Fails with 422 when the parent id is missing or names a content zone.
        if (!aamZoneDao.existsByIdAndType(parentId, NetspkEAamZoneType.PHYSICAL)) {
            throw parentInvalid(parentId);
        }
    }

    /**
     * 422 with reason MAX_ZONES_LEVELS_REACHED when a zone would get more than MAX_LEVELS parent
     * levels.
     */
    private static void checkLevels(int levels) {
        if (levels > MAX_LEVELS) {
            // The message carries the limit, not the computed level count.
            AxisErrorResponse response = prepareAxisErrorResponse(ZoneExceptionCodes.AXIS_AAM_MAX_ZONES_LEVELS_REACHED,
                    HttpStatus.UNPROCESSABLE_ENTITY.value(), MAX_LEVELS);
            response.getError().addDataFieldError(PARENT_ZONE_ID, "MAX_ZONES_LEVELS_REACHED",
                    response.getError().getMessage());
            throw new AxisErrorException(response);
        }
    }

    /**
     * The writable fields of the zone's type, each taken when the request sets it (PUT) or, with
     * the stored zone given, when the patch changes it.
     */
    private static ZoneJson writableFields(NetspkEAamZoneType type, ZoneJson source, ZoneJson current) {
        // Starts empty, so the dirty flags on it mark exactly the taken fields, which
        // applyZoneChanges reads.
        ZoneJson changes = new ZoneJson();
        if (taken(source, current, ZoneJson.Fields.NAME, ZoneJson::getName)) {
            changes.setName(source.getName());
        }
        if (taken(source, current, ZoneJson.Fields.ENABLED, ZoneJson::getEnabled)) {
            changes.setEnabled(source.getEnabled());
        }
        if (taken(source, current, ZoneJson.Fields.MUTED, ZoneJson::getMuted)) {
            changes.setMuted(source.getMuted());
        }
        if (taken(source, current, ZoneJson.Fields.SINK_IDS, ZoneJson::getSinkIds)) {
            changes.setSinkIds(source.getSinkIds());
        }
        // The type comes from the stored zone, so a field of the other zone type is dropped and
        // never rejected.
        if (type == NetspkEAamZoneType.PHYSICAL
                && taken(source, current, ZoneJson.Fields.PARENT_ZONE_ID, ZoneJson::getParentZoneId)) {
            changes.setParentZoneId(source.getParentZoneId());
        }
        if (type == NetspkEAamZoneType.CONTENT
                && taken(source, current, ZoneJson.Fields.PHYSICAL_ZONE_IDS, ZoneJson::getPhysicalZoneIds)) {
            changes.setPhysicalZoneIds(source.getPhysicalZoneIds());
        }
        return changes;
    }

    private static boolean taken(ZoneJson source, ZoneJson current, ZoneJson.Fields field,
                                 Function<ZoneJson, Object> getter) {
        // For a PUT (no current), a field is taken exactly when the body marked it dirty.
        if (current == null) {
            return source.isDirtyField(field);
        }
        // For a patch, values are compared. If a patch removes parentZoneId, null differs from the
        // stored id, so the field is taken and the zone moves under the root.
        return !Objects.equals(getter.apply(source), getter.apply(current));
    }

    /**
     * A new physical parent (the root zone for null) must be a physical zone outside the zone's own
     * subtree, and the zone's subtree must stay within MAX_LEVELS; sinks must exist.
     */
    private void applyZoneChanges(AamZone zone, ZoneJson changes) {
        int zoneId = zone.getId();
        if (changes.isDirtyField(ZoneJson.Fields.PARENT_ZONE_ID)) {
            // A null parent resolves to the root zone, and the resolved id is written back at the
            // end of this block.
            int parentId = changes.getParentZoneId() != null
                    ? changes.getParentZoneId() : aamZoneDao.getRootZone().getId();
            checkPhysicalParent(parentId);
            // Fails with 422 when the zone would move under one of its own successors.
            if (!aamZoneDao.checkZoneParentNotInSuccessors(zoneId, parentId)) {
                throw parentInvalid(parentId);
            }
            // The new parent's depth, plus one for the zone, plus the depth of the zone's subtree.
            // A parent at depth 6 and a subtree 4 deep give 11, which exceeds MAX_LEVELS and fails
            // with 422.
            checkLevels(aamZoneDao.getMaxParentDepth(parentId) + 1 + aamZoneDao.getMaxChildDepth(zoneId));
            changes.setParentZoneId(parentId);
        }
        // A null list skips the check. Each entry must be non-null and name an existing sink;
        // otherwise the call fails with 400 carrying that entry.
        if (changes.isDirtyField(ZoneJson.Fields.SINK_IDS) && changes.getSinkIds() != null) {
            for (Integer sinkId : changes.getSinkIds()) {
                if (sinkId == null || aamDevSinkDao.getByIdOptional(sinkId).isEmpty()) {
                    throw new AxisErrorException(prepareAxisErrorResponse(ZoneExceptionCodes.AXIS_AAM_ZONE_SINK_NOT_FOUND,
                            HttpStatus.BAD_REQUEST.value(), sinkId));
                }
            }
        }
        aamZoneDao.update(zoneId, changes);
        log.info("Zone {} updated", zoneId);
    }

    private void addVolumeControls(List<ZoneJson> zones) {
        // Skips the VOLUME query when the list has no physical zone.
        if (zones.stream().noneMatch(zone -> zone.getType() == NetspkEAamZoneType.PHYSICAL)) {
            return;
        }
        // All volume control zones are loaded once. Each physical zone gets those whose binds have
        // it as child, matched with Objects.equals.
        List<AamZone> volumeControls = aamZoneDao.getZones(List.of(NetspkEAamZoneType.VOLUME));
        for (ZoneJson zone : zones) {
            if (zone.getType() == NetspkEAamZoneType.PHYSICAL) {
                zone.setVolumeControls(volumeControls.stream()
                        .filter(control -> control.getZoneBinds().stream()
                                .anyMatch(bind -> Objects.equals(bind.getChildid(), zone.getId())))
                        .map(control -> new VolumeControlShortJson(control.getId(), control.getName()))
                        .toList());
            }
        }
    }

    /**
     * The object patched in its JSON form; 400 when the patch does not apply.
     */
    private <T> T applyPatch(int zoneId, T current, Function<JsonStructure, JsonValue> patch, Class<T> type) {
        // A round trip: Jackson writes the object, javax.json parses it into the structure the
        // patch works on, and Jackson reads the result back as the given type.
        try (JsonReader reader = Json.createReader(new StringReader(objectMapper.writeValueAsString(current)))) {
            JsonValue patched = patch.apply(reader.read());
            return objectMapper.readValue(patched.toString(), type);
        } catch (JsonProcessingException | JsonException | IllegalArgumentException e) {
            throw new AxisErrorException(prepareAxisErrorResponse(ZoneExceptionCodes.AXIS_AAM_ZONE_PATCH_FAILED,
                    HttpStatus.BAD_REQUEST.value(), zoneId, e.getMessage()));
        }
    }

    private <T> void validate(T value) {
        // Bean Validation over the whole object. Any violation throws, with all of them included.
        Set<ConstraintViolation<T>> violations = validator.validate(value);
        if (!violations.isEmpty()) {
            throw new ConstraintViolationException(violations);
        }
    }

    private AamPropSource loadZoneSource(int zoneId, int zoneSourceId) {
        // The membership check runs first, so a zone source of another zone is a 404 and is never
        // loaded.
        if (!aamPropSourceDao.existsByIdInZone(zoneSourceId, zoneId)) {
            throw zoneSourceNotFound(zoneSourceId);
        }
        return aamPropSourceDao.loadPropSource(zoneSourceId);
    }

    private void checkNotAssigned(int zoneId, int sourceId) {
        // A source appears in a zone at most once. A repeat fails with 409, naming both the source
        // and the zone.
        if (aamPropSourceDao.findByZoneAndSource(zoneId, sourceId).isPresent()) {
            throw new AxisErrorException(prepareAxisErrorResponse(
                    ZoneExceptionCodes.AXIS_AAM_ZONE_SOURCE_ALREADY_ASSIGNED, HttpStatus.CONFLICT.value(), sourceId,
                    zoneId));
        }
    }

    private NetspkEAamSourceCategory categoryOf(int sourceId) {
        AamDevSource source = aamDevSourceDao.getAamDevSource(sourceId);
        // A source without a category counts as ANY for priority purposes.
        return source.getAamCategory() != null ? source.getAamCategory().getTypeEnum() : NetspkEAamSourceCategory.ANY;
    }

    private static NetspkEAamDefaultBool orDefault(NetspkEAamDefaultBool value) {
        return value != null ? value : NetspkEAamDefaultBool.DEFAULT;
    }

    private static SourcePriorityGroup priorityGroupOf(AamPropSource propSource) {
        // Converts the numeric priority to its group, with a null priority giving a null group.
        return propSource.getPriority() != null ? SourcePriorityGroup.priorityGroup(propSource.getPriority()) : null;
    }

    private void applyZoneSourceChanges(int zoneId, AamPropSource propSource, ZoneSourceJson changes) {
        // Resending the zone source's current source id is not a change. checkNotAssigned would
        // otherwise find this row itself and fail with 409.
        boolean sourceChanged = changes.isDirtyField(ZoneSourceJson.Fields.sourceId)
                && changes.getSourceId() != propSource.getSourceid();
        if (sourceChanged) {
            checkNotAssigned(zoneId, changes.getSourceId());
            propSource.setSourceid(changes.getSourceId());
        }
        if (changes.isDirtyField(ZoneSourceJson.Fields.enabled)) {
            propSource.setEnableEnum(orDefault(changes.getEnabled()));
        }
        if (changes.isDirtyField(ZoneSourceJson.Fields.muted)) {
            propSource.setMuteEnum(orDefault(changes.getMuted()));
        }
        SourcePriorityGroup group = changes.getPriorityGroup();
        // A new priority is taken only when a group is given and either the source changed or the
        // group differs. Staying in the same group keeps the current position, and a null group
        // leaves the priority alone.
        if (changes.isDirtyField(ZoneSourceJson.Fields.priorityGroup) && group != null
                && (sourceChanged || group != priorityGroupOf(propSource))) {
            // setSourceid has already run, so the category comes from the new source.
            propSource.setPriority(sourcePriorityGroupService.newPriority(group, categoryOf(propSource.getSourceid())));
        }
        // Writes the row in every case, even when no field changed.
        aamPropSourceDao.createOrUpdateAamPropSource(propSource);
        log.info("Zone source {} of zone {} updated", propSource.getId(), zoneId);
    }

    /**
     * Accessory controls first, so that deleting the last scheduler may also delete the single
     * file source it played. The schedulers of the prop sets that hold the zone source go too.
     */
    private void deletePropSource(int propSourceId) {
        aamDevAccessoryControlDao.deleteByTarget(NetspkEAamControlTargetType.PROP_SOURCE.getCode(), propSourceId);
        List<DbItfSchedulers> schedulers = new ArrayList<>();
        // Finds the prop sets that contain this zone source; their schedulers are collected with
        // its own.
        List<Integer> propSetIds = aamPropSetDao.findByPropSourceIds(List.of(propSourceId)).stream()
                .map(AamPropSet::getId).toList();
        if (!propSetIds.isEmpty()) {
            schedulers.addAll(dbItfSchedulersDao.loadByPropSetIds(propSetIds));
        }
        schedulers.addAll(dbItfSchedulersDao.loadByPropSourceId(propSourceId));
        // Each scheduler is deleted through SchedulerIntermediateService, which also removes its
        // events.
        for (DbItfSchedulers scheduler : schedulers) {
            schedulerIntermediateService.deleteScheduler(scheduler.getId());
        }
        // The row is looked up again after the scheduler deletions and is deleted only if it still
        // exists.
        if (aamPropSourceDao.findById(propSourceId).isPresent()) {
            aamPropSourceDao.delete(propSourceId);
        }
    }

    /**
     * Schedulers of the zone sources by zone source id, each once per zone source: those of the
     * zone source itself and those of the prop sets (music) that hold it.
     */
    private Map<Integer, List<SchedulerJson>> schedulersOf(List<Integer> propSourceIds, LocalDateTime date) {
        Map<Integer, List<SchedulerJson>> result = new LinkedHashMap<>();
        if (propSourceIds.isEmpty()) {
            return result;
        }
        // A date switches both loads to the variants that keep only schedulers with an event from
        // that date on.
        List<DbItfSchedulers> schedulers = new ArrayList<>(date == null
                ? dbItfSchedulersDao.loadByPropSourceIds(propSourceIds)
                : dbItfSchedulersDao.loadByPropSourceIdsAndEventDate(propSourceIds, date));
        // Maps each prop set id to all of its member prop source ids, including members that were
        // not asked for. Callers look up only their own ids.
        Map<Integer, List<Integer>> setSources = new LinkedHashMap<>();
        for (AamPropSet propSet : aamPropSetDao.findByPropSourceIds(propSourceIds)) {
            propSet.getPropSetSources().forEach(setSource -> setSources
                    .computeIfAbsent(propSet.getId(), key -> new ArrayList<>()).add(setSource.getPropsourceid()));
        }
        // Skips the prop set query when no set holds these zone sources.
        if (!setSources.isEmpty()) {
            List<Integer> propSetIds = new ArrayList<>(setSources.keySet());
            schedulers.addAll(date == null
                    ? dbItfSchedulersDao.loadByPropSetIds(propSetIds)
                    : dbItfSchedulersDao.loadByPropSetIdsAndEventDate(propSetIds, date));
        }
        Set<Integer> seen = new LinkedHashSet<>();
        for (DbItfSchedulers scheduler : schedulers) {
            // Handles each scheduler once, even when both loads return it, so getScheduler is
            // called once per scheduler.
            if (seen.add(scheduler.getId())) {
                SchedulerJson schedulerJson = schedulerService.getScheduler(scheduler.getId());
                // For a prop set scheduler, extid is the set id and the scheduler goes to every
                // member of the set. Otherwise extid is the zone source id.
                List<Integer> zoneSourceIds = scheduler.getType().equals(DbitfESchedulerType.AAM_PROP_SET.getCode())
                        ? setSources.get(scheduler.getExtid()) : List.of(scheduler.getExtid());
                // distinct keeps a set that lists a member twice from attaching the scheduler
                // twice. For a set 3 with members 10, 11, 10, one copy goes to 10 and one to 11.
                zoneSourceIds.stream().distinct().forEach(zoneSourceId -> result
                        .computeIfAbsent(zoneSourceId, key -> new ArrayList<>()).add(schedulerJson));
            }
        }
        return result;
    }

    /**
     * queueable is true when one of the zone source's schedulers queues.
     */
    private ZoneSourceJson toZoneSourceJson(AamPropSource propSource, List<SchedulerJson> schedulers) {
        ZoneSourceJson zoneSourceJson = new ZoneSourceJson();
        zoneSourceJson.setId(propSource.getId());
        zoneSourceJson.setSourceId(propSource.getSourceid());
        zoneSourceJson.setPriorityGroup(priorityGroupOf(propSource));
        zoneSourceJson.setEnabled(propSource.getEnableEnum());
        zoneSourceJson.setMuted(propSource.getMuteEnum());
        zoneSourceJson.setQueueable(schedulers.stream().anyMatch(SchedulerJson::isQueueable));
        // Source details are fetched through SourceService, one call per zone source.
        zoneSourceJson.setSource(sourceService.getSource(propSource.getSourceid()));
        zoneSourceJson.setSchedulers(schedulers);
        return zoneSourceJson;
    }
}
