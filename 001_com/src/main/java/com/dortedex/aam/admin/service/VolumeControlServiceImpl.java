/*
 * Manages volume controls, which are zones of type VOLUME that own a property (a mute-enable flag
 * plus one offset category per content type) and link rows to bound zones, device sinks and
 * accessories. The create call validates its input, saves the zone, the property and the
 * categories, and then saves every link. The update call applies only the fields the request marks
 * dirty. Each kind of field goes through its own process step, in a fixed order, and the stored
 * state is then reloaded. Links are reconciled by diffing stored rows against requested ones on a
 * key id, and categories are split into update, insert and delete sets by category id. Read calls
 * assemble the JSON view from the zone and extra DAO lookups.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.AccessoryShortJson;
import com.dortedex.aam.admin.api.json.DeviceShortJson;
import com.dortedex.aam.admin.api.json.VolumeControlJson;
import com.dortedex.aam.admin.api.json.ZoneBriefJson;
import com.dortedex.aam.admin.db.model.sub.AamDev;
import com.dortedex.aam.admin.db.model.sub.AamDevSink;
import com.dortedex.aam.admin.db.model.sub.AamProp;
import com.dortedex.aam.admin.db.model.sub.AamPropCategory;
import com.dortedex.aam.admin.db.model.sub.AamZone;
import com.dortedex.aam.admin.db.model.sub.AamZoneAccessory;
import com.dortedex.aam.admin.db.model.sub.AamZoneBind;
import com.dortedex.aam.admin.db.model.sub.AamZoneSink;
import com.dortedex.aam.admin.error.VolumeControllerExceptionCodes;
import com.dortedex.aam.admin.orm.dao.AamCategoryDao;
import com.dortedex.aam.admin.orm.dao.AamDevDao;
import com.dortedex.aam.admin.orm.dao.AamDevSinkDao;
import com.dortedex.aam.admin.orm.dao.AamPropCategoryDao;
import com.dortedex.aam.admin.orm.dao.AamPropDao;
import com.dortedex.aam.admin.orm.dao.AamSiteDao;
import com.dortedex.aam.admin.orm.dao.AamZoneAccessoryDao;
import com.dortedex.aam.admin.orm.dao.AamZoneBindDao;
import com.dortedex.aam.admin.orm.dao.AamZoneDao;
import com.dortedex.aam.admin.orm.dao.AamZoneSinkDao;
import com.dortedex.aam.admin.util.AccessoryUtil;
import com.dortedex.aam.admin.util.PropCategoryUtil;
import com.dortedex.aam.admin.util.VolumeControlUtils;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.AxisErrorResponse;
import cz.nn.common.spring.web.error.ExceptionCodesUtils;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType;
import cz.nn.nnmapper.exception.SaveException;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.validation.constraints.NotNull;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.retry.annotation.Backoff;
import org.springframework.retry.annotation.Retryable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.validation.annotation.Validated;

@Slf4j
@Service
public class VolumeControlServiceImpl implements VolumeControlService {

    /**
     * All collaborators are DAOs passed in through the constructor, and no mutable state is kept
     * between calls, so every method reads and writes only through these.
     */
    private final AamZoneDao aamZoneDao;
    private final AamSiteDao aamSiteDao;
    private final AamPropDao aamPropDao;
    private final AamPropCategoryDao aamPropCategoryDao;
    private final AamCategoryDao aamCategoryDao;
    private final AamZoneBindDao aamZoneBindDao;
    private final AamZoneSinkDao aamZoneSinkDao;
    private final AamDevSinkDao aamDevSinkDao;
    private final AamDevDao aamDevDao;
    private final AamZoneAccessoryDao aamZoneAccessoryDao;

    public VolumeControlServiceImpl(AamZoneDao aamZoneDao, AamSiteDao aamSiteDao, AamPropDao aamPropDao, AamCategoryDao aamCategoryDao,
                                    AamPropCategoryDao aamPropCategoryDao, AamZoneBindDao aamZoneBindDao, AamZoneSinkDao aamZoneSinkDao,
                                    AamDevSinkDao aamDevSinkDao, AamDevDao aamDevDao, AamZoneAccessoryDao aamZoneAccessoryDao) {
        this.aamZoneDao = aamZoneDao;
        this.aamSiteDao = aamSiteDao;
        this.aamPropDao = aamPropDao;
        this.aamPropCategoryDao = aamPropCategoryDao;
        this.aamCategoryDao = aamCategoryDao;
        this.aamZoneBindDao = aamZoneBindDao;
        this.aamZoneSinkDao = aamZoneSinkDao;
        this.aamDevSinkDao = aamDevSinkDao;
        this.aamDevDao = aamDevDao;
        this.aamZoneAccessoryDao = aamZoneAccessoryDao;
    }

    /**
     * Runs in one transaction and is retried on SaveException, with the attempt count and delay
     * taken from the spring.datasource.retry properties. Each retry reruns the whole method,
     * validation included.
     */
    @Override
    @Transactional
    @Retryable(value = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = "retryLogger")
    public Integer create(VolumeControlJson data) {
        // Both checks run before anything is written: a missing name or offset, or an accessory
        // already linked to any volume control, aborts with no rows saved.
        validateNotNulls(data);
        validateAccessories(data, null);
        AamZone volumeControl = new AamZone();
        volumeControl.setName(data.getName());
        volumeControl.setType(NetspkEAamZoneType.VOLUME.getCode());
        // The owning site is always the private leader site, whatever the request contains.
        volumeControl.setSiteid(aamSiteDao.getPrivateLeaderSite().getId());
        // The zone is saved first because its id is read right after and used as the owner of the
        // prop, the categories and every link row built below.
        aamZoneDao.save(volumeControl);
        PropCategoryUtil.createAndSaveProp(volumeControl, aamPropDao, data.getMuteEnable());
        // The prototype carries the offsets and the mute value shared by all categories; one
        // category per requested content type is then created from it.
        AamPropCategory prototype = PropCategoryUtil.preparePrototype(data.getMinOffset(), data.getMaxOffset(), data.getCurrentOffset()
                , data.getDefaultOffset(), data.getMute());
        PropCategoryUtil.createAndSaveCategoriesForVolume(volumeControl, data.getContentTypes(), prototype, aamPropCategoryDao,
                aamCategoryDao);
        // Null and empty link lists are both skipped, so a volume control may start with no zones,
        // devices or accessories.
        if (data.getZones() != null && !data.getZones().isEmpty()) {
            List<AamZoneBind> bindsToAdd = data.getZones().stream()
                    .map(zone -> createBind(volumeControl.getId(), zone.getId()))
                    .toList();
            bindsToAdd.forEach(aamZoneBindDao::save);
        }
        if (data.getDevices() != null && !data.getDevices().isEmpty()) {
            // Every MAC is turned into its single sink inside createSink, which throws on a device
            // with zero or several sinks. All sinks are built before the first save, so that error
            // stops before any sink row is written.
            List<AamZoneSink> sinksToAdd = data.getDevices().stream()
                    .map(dev -> createSink(volumeControl.getId(), dev.getMac()))
                    .toList();
            sinksToAdd.forEach(aamZoneSinkDao::save);
        }
        if (data.getAccessories() != null && !data.getAccessories().isEmpty()) {
            List<AamZoneAccessory> accessoriesToAdd = data.getAccessories().stream()
                    .map(accessoryShortJson -> createAccessory(volumeControl.getId(), accessoryShortJson.getId()))
                    .toList();
            accessoriesToAdd.forEach(aamZoneAccessoryDao::save);
        }
        return volumeControl.getId();
    }

    /**
     * Builds an unsaved link row; callers either save it or use it only as a comparison key in
     * compareAndSaveAccessories.
     */
    private AamZoneAccessory createAccessory(Integer volumeControlId, Integer accessoryId) {
        AamZoneAccessory aamZoneAccessory = new AamZoneAccessory();
        aamZoneAccessory.setZoneid(volumeControlId);
        aamZoneAccessory.setAccessoryid(accessoryId);
        return aamZoneAccessory;
    }

    /**
     * Collects the message of every missing required field into one string, so a single 400
     * response reports all of them rather than only the first.
     */
    private void validateNotNulls(VolumeControlJson data) {
        String message = "";
        if (data.getName() == null) {
            message += "Name must not be null";
        }
        if (data.getMinOffset() == null) {
            message += "MinOffset must not be null";
        }
        if (data.getMaxOffset() == null) {
            message += "MaxOffset must not be null";
        }
        if (message.length() > 0) {
            throw new AxisErrorException(new AxisErrorResponse(message, 400));
        }
    }

    @Override
    @Transactional(readOnly = true)
    public VolumeControlJson getOne(Integer id) {
        return getOneInternal(id);
    }

    /**
     * Looks up only zones of type VOLUME, so the id of a physical or other zone gets the same 404
     * as an unknown id.
     */
    private VolumeControlJson getOneInternal(Integer id) {
        AamZone aamZone = aamZoneDao.getAamZone(id, NetspkEAamZoneType.VOLUME);
        if (aamZone == null) {
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(VolumeControllerExceptionCodes.AXIS_AAM_VOLUME_CONTROL_NOT_FOUND,
                    HttpStatus.NOT_FOUND.value(), id));
        }
        return transformToJson(aamZone);
    }

    @Override
    @Transactional(readOnly = true)
    public List<VolumeControlJson> getAll() {
        // Each zone is converted with transformToJson, which runs several DAO queries per zone for
        // its links.
        List<AamZone> aamZones = aamZoneDao.getZones(List.of(NetspkEAamZoneType.VOLUME));
        return aamZones.stream()
                .map(this::transformToJson)
                .toList();
    }

    @Override
    @Transactional
    @Retryable(value = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = "retryLogger")
    public void delete(int volumeControlId) {
        // Removal goes entirely through deleteZone; this method touches no link or category rows
        // itself.
        aamZoneDao.deleteZone(volumeControlId);
    }

    @Override
    @Transactional
    @Retryable(value = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}",
            backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = "retryLogger")
    public VolumeControlJson update(VolumeControlJson volumeControl, int volumeControlId) {
        // Accessory conflicts are checked before any step writes. After that the order matters:
        // the name step may load the zone, mute-enable is settled before the mute check, and
        // categories come last.
        validateAccessories(volumeControl, volumeControlId);
        AamZone aamZone = null;
        // aamZone stays null unless the name changed; processPropCategories then loads the zone
        // itself, and only when an offset-related field is dirty.
        aamZone = processName(volumeControl, volumeControlId, aamZone);
        // Mute-enable is written before categories are processed, so the mute lock checks the
        // value sent in this request. Sending muteEnable false together with a changed mute is
        // rejected, while muteEnable true with a changed mute is accepted.
        boolean currentMuteEnable = processMuteEnable(volumeControl, volumeControlId);
        processZones(volumeControl, volumeControlId);
        processDevices(volumeControl, volumeControlId);
        processAccessories(volumeControl, volumeControlId);
        processPropCategories(volumeControl, volumeControlId, aamZone, currentMuteEnable);
        // The result is re-read from the database rather than built from the request, so it shows
        // stored values for every field the request left out.
        return getOneInternal(volumeControlId);
    }

    @Override
    public void resetVolumeToDefault(int volumeControlId) {
        // Carries no transaction or retry annotation of its own, unlike create, update and delete.
        AamZone aamZone = aamZoneDao.getAamZone(volumeControlId, NetspkEAamZoneType.VOLUME);
        resetVolumeZone(aamZone);
    }

    /**
     * Reuses the update path: a request object holding only the stored default as currentOffset
     * goes through the three-argument overload, which lifts the mute lock. Fields that are not
     * dirty are read back from the stored zone. Example: default 0 and current -6 rebuild the
     * categories with current 0 and everything else unchanged.
     */
    private void resetVolumeZone(@Validated @NotNull AamZone aamZone) {
        Integer defaultOffset = VolumeControlUtils.extractDefaultOffset(aamZone);
        VolumeControlJson tmpVolumeControlJson = new VolumeControlJson();
        tmpVolumeControlJson.setCurrentOffset(defaultOffset);
        processPropCategories(tmpVolumeControlJson, aamZone.getId(), aamZone);
    }

    @Override
    public void resetVolumeToDefault() {
        // Resets every volume control one by one with the same per-zone logic.
        List<AamZone> aamZones = aamZoneDao.getZones(List.of(NetspkEAamZoneType.VOLUME));
        aamZones.forEach(this::resetVolumeZone);
    }

    /**
     * Passes muteEnable true, which extractAndValidateMute treats as no lock, so internal resets
     * can never be refused for mute.
     */
    private void processPropCategories(VolumeControlJson volumeControl, int volumeControlId, AamZone aamZone) {
        processPropCategories(volumeControl, volumeControlId, aamZone, true);
    }

    private void processPropCategories(VolumeControlJson volumeControl, int volumeControlId, AamZone aamZone, Boolean muteEnable) {
        // Changes to the name, links or mute-enable alone never reach the categories; only these
        // six fields cause them to be rebuilt.
        if (volumeControl.isDirtyField(VolumeControlJson.Fields.CONTENT_TYPES)
                || volumeControl.isDirtyField(VolumeControlJson.Fields.MIN_OFFSET)
                || volumeControl.isDirtyField(VolumeControlJson.Fields.MAX_OFFSET)
                || volumeControl.isDirtyField(VolumeControlJson.Fields.CURRENT_OFFSET)
                || volumeControl.isDirtyField(VolumeControlJson.Fields.DEFAULT_OFFSET)
                || volumeControl.isDirtyField(VolumeControlJson.Fields.MUTE)) {
            // Loads the zone only if processName did not already do so.
            if (aamZone == null) {
                aamZone = aamZoneDao.getAamZone(volumeControlId, NetspkEAamZoneType.VOLUME);
            }
            if (aamZone == null) {
                throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(VolumeControllerExceptionCodes.AXIS_AAM_VOLUME_CONTROL_NOT_FOUND,
                        HttpStatus.NOT_FOUND.value(), volumeControlId));
            }
            // Each value comes from the request when its field is dirty and from the stored zone
            // otherwise. For example, a request with only maxOffset 10 keeps the stored content
            // types, min, current and default offsets, and mute.
            List<NetspkEAamSourceCategory> contentTypesTmp = prepareContentTypes(volumeControl, aamZone);
            Integer minOffsetTmp = prepareMinOffset(volumeControl, aamZone);
            Integer maxOffsetTmp = prepareMaxOffset(volumeControl, aamZone);
            Integer currentOffsetTmp = prepareCurrentOffset(volumeControl, aamZone);
            Integer defaultOffsetTmp = prepareDefaultOffset(volumeControl, aamZone);
            Boolean muteTmp = prepareMute(volumeControl, aamZone, muteEnable);
            // Copied before createCategoriesForVolume runs, because the new list is then read back
            // from the same prop; the copy keeps the stored rows for the diff whatever that call
            // does to the prop's list.
            List<AamPropCategory> oldCategories =
                    new ArrayList<>(aamZone.getAamProp().getAamPropCategories());
            AamPropCategory prototype =
                    PropCategoryUtil.preparePrototype(minOffsetTmp, maxOffsetTmp, currentOffsetTmp, defaultOffsetTmp, muteTmp);
            PropCategoryUtil.createCategoriesForVolume(aamZone, contentTypesTmp, prototype, aamCategoryDao);
            List<AamPropCategory> newCategories = aamZone.getAamProp().getAamPropCategories();
            // Matching is by category id. With stored categories 1 and 2 and requested 2 and 3,
            // category 2 is updated, 3 is inserted and 1 is deleted.
            List<AamPropCategory> categoriesToUpdate = findCategoriesForUpdate(oldCategories, newCategories);
            List<AamPropCategory> categoriesToInsert = findCategoriesForInsert(oldCategories, newCategories);
            List<AamPropCategory> categoriesToDelete = findCategoriesForDelete(oldCategories, newCategories);
            categoriesToUpdate.forEach(aamPropCategoryDao::save);
            categoriesToInsert.forEach(aamPropCategoryDao::save);
            categoriesToDelete.forEach(aamPropCategoryDao::delete);
        }
    }

    /**
     * Unlike the offsets, starts from the stored mute and replaces it only when MUTE is dirty,
     * because the requested value has to be compared with the stored one.
     */
    private Boolean prepareMute(VolumeControlJson volumeControl, AamZone aamZone, Boolean muteEnable) {
        Boolean muteTmp = VolumeControlUtils.extractMute(aamZone);
        if (volumeControl.isDirtyField(VolumeControlJson.Fields.MUTE)) {
            muteTmp = extractAndValidateMute(volumeControl, muteTmp, muteEnable);
        }
        return muteTmp;
    }

    /**
     * A change is refused only when muteEnable is explicitly false; null counts as allowed.
     * Example with muteEnable false: stored true and requested false gives 400, while requested
     * true passes as no change. Null and non-null count as different, so clearing a stored mute is
     * refused too.
     */
    private Boolean extractAndValidateMute(VolumeControlJson volumeControl, Boolean muteTmp, Boolean muteEnable) {
        if (muteEnable != null && !muteEnable) {
            if ((muteTmp != null && !muteTmp.equals(volumeControl.getMute())) || (muteTmp == null && volumeControl.getMute() != null)) {
                throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(VolumeControllerExceptionCodes.AXIS_AAM_COULD_NOT_CHANGE_MUTE,
                        HttpStatus.BAD_REQUEST.value()));
            }
        }
        return volumeControl.getMute();
    }

    /**
     * A dirty field wins even when its value is null, so a request can clear it. The other offset
     * and content-type prepare methods follow the same rule.
     */
    private Integer prepareDefaultOffset(VolumeControlJson volumeControl, AamZone aamZone) {
        Integer defaultOffsetTmp = volumeControl.getDefaultOffset();
        if (!volumeControl.isDirtyField(VolumeControlJson.Fields.DEFAULT_OFFSET)) {
            defaultOffsetTmp = VolumeControlUtils.extractDefaultOffset(aamZone);
        }
        return defaultOffsetTmp;
    }

    private Integer prepareCurrentOffset(VolumeControlJson volumeControl, AamZone aamZone) {
        Integer currentOffsetTmp = volumeControl.getCurrentOffset();
        if (!volumeControl.isDirtyField(VolumeControlJson.Fields.CURRENT_OFFSET)) {
            currentOffsetTmp = VolumeControlUtils.extractCurrentOffset(aamZone);
        }
        return currentOffsetTmp;
    }

    private Integer prepareMaxOffset(VolumeControlJson volumeControl, AamZone aamZone) {
        Integer maxOffsetTmp = volumeControl.getMaxOffset();
        if (!volumeControl.isDirtyField(VolumeControlJson.Fields.MAX_OFFSET)) {
            maxOffsetTmp = VolumeControlUtils.extractMaxOffset(aamZone);
        }
        return maxOffsetTmp;
    }

    private Integer prepareMinOffset(VolumeControlJson volumeControl, AamZone aamZone) {
        Integer minOffsetTmp = volumeControl.getMinOffset();
        if (!volumeControl.isDirtyField(VolumeControlJson.Fields.MIN_OFFSET)) {
            minOffsetTmp = VolumeControlUtils.extractMinOffset(aamZone);
        }
        return minOffsetTmp;
    }

    /**
     * The same dirty-or-stored choice, for the list of content types that decides which categories
     * exist.
     */
    private List<NetspkEAamSourceCategory> prepareContentTypes(VolumeControlJson volumeControl, AamZone aamZone) {
        List<NetspkEAamSourceCategory> contentTypesTmp;
        if (volumeControl.isDirtyField(VolumeControlJson.Fields.CONTENT_TYPES)) {
            contentTypesTmp = volumeControl.getContentTypes();
        } else {
            contentTypesTmp = VolumeControlUtils.extractCategories(aamZone);
        }
        return contentTypesTmp;
    }

    /**
     * A dirty but null device list is treated as empty, which deletes every stored sink link of
     * this volume control.
     */
    private void processDevices(VolumeControlJson volumeControl, int volumeControlId) {
        if (volumeControl.isDirtyField(VolumeControlJson.Fields.DEVICES)) {
            if (volumeControl.getDevices() == null) {
                volumeControl.setDevices(new ArrayList<>());
            }
            // Requested devices become sink rows keyed by sink id, so each MAC must map to exactly
            // one sink (see createSink) before the comparison can run.
            List<AamZoneSink> sinksNew = volumeControl.getDevices().stream()
                    .map(dev -> createSink(volumeControlId, dev.getMac()))
                    .toList();
            // Only rows for this volume control are loaded, so the diff never touches another
            // zone's sinks.
            List<AamZoneSink> sinksOld = aamZoneSinkDao.listByZoneId(volumeControlId);
            compareAndSaveSinks(sinksOld, sinksNew);
        }
    }

    /**
     * A dirty but null zone list is treated as empty and removes every stored bind; binds are
     * keyed on the child zone id.
     */
    private void processZones(VolumeControlJson volumeControl, int volumeControlId) {
        if (volumeControl.isDirtyField(VolumeControlJson.Fields.ZONES)) {
            if (volumeControl.getZones() == null) {
                volumeControl.setZones(new ArrayList<>());
            }
            List<AamZoneBind> bindsNew = volumeControl.getZones().stream()
                    .map(zone -> createBind(volumeControlId, zone.getId()))
                    .toList();
            List<AamZoneBind> bindsOld = aamZoneBindDao.listByZoneId(volumeControlId);
            compareAndSaveBinds(bindsOld, bindsNew);
        }
    }

    /**
     * A dirty but null accessory list removes every stored accessory link; conflicts with other
     * volume controls were already rejected at the start of update.
     */
    private void processAccessories(VolumeControlJson volumeControl, int volumeControlId) {
        if (volumeControl.isDirtyField(VolumeControlJson.Fields.ACCESSORIES)) {
            if (volumeControl.getAccessories() == null) {
                volumeControl.setAccessories(new ArrayList<>());
            }
            List<AamZoneAccessory> accessoriesNew = volumeControl.getAccessories().stream()
                    .map(accessoryShortJson -> createAccessory(volumeControlId, accessoryShortJson.getId()))
                    .toList();
            List<AamZoneAccessory> accessoriesOld = aamZoneAccessoryDao.getByZone(volumeControlId);
            compareAndSaveAccessories(accessoriesOld, accessoriesNew);
        }
    }

    /**
     * Only links to zones of type VOLUME count, so an accessory may still be linked to zones of
     * other types. On update, links to this same volume control are allowed, so resubmitting the
     * current accessories passes. On create, any volume link is a conflict and gives 422.
     */
    private void validateAccessories(VolumeControlJson volumeControl, Integer volumeControlId) {
        if (volumeControl.getAccessories() != null && !volumeControl.getAccessories().isEmpty()) {
            List<Integer> accessoryIds = volumeControl.getAccessories().stream().map(AccessoryShortJson::getId).toList();
            List<AamZoneAccessory> aamZoneAccessories = aamZoneAccessoryDao.listByAccessoryIds(accessoryIds);
            if (volumeControlId != null) {
                //take all relations with volume controls except this one
                aamZoneAccessories.forEach(aamZoneAccessory -> {
                    if (aamZoneAccessory.getZone().getTypeEnum().equals(NetspkEAamZoneType.VOLUME)
                            && !Objects.equals(aamZoneAccessory.getZoneid(), volumeControlId)) {
                        throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(VolumeControllerExceptionCodes.AXIS_AAM_ACCESSORY_ALREADY_ASSIGNED,
                                HttpStatus.UNPROCESSABLE_ENTITY.value(), aamZoneAccessory.getAccessoryid(), aamZoneAccessory.getZoneid()));
                    }
                });
            } else {
                //check if there are any relations with volume controls
                if (!aamZoneAccessories.isEmpty() && aamZoneAccessories.stream().anyMatch(zoneAccessory -> zoneAccessory.getZone().getTypeEnum().equals(NetspkEAamZoneType.VOLUME))) {
                    throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(VolumeControllerExceptionCodes.AXIS_AAM_ACCESSORY_ALREADY_ASSIGNED,
                            HttpStatus.UNPROCESSABLE_ENTITY.value(), aamZoneAccessories.get(0).getAccessoryid(), aamZoneAccessories.get(0).getZoneid()));
                }
            }
        }
    }

    /**
     * The prop is saved only when MUTE_ENABLE is dirty. The flag returned is the value after that
     * change, and update hands it to the mute check.
     */
    private Boolean processMuteEnable(VolumeControlJson volumeControl, int volumeControlId) {
        AamProp aamProp = aamPropDao.loadPropByZone(volumeControlId);
        if (volumeControl.isDirtyField(VolumeControlJson.Fields.MUTE_ENABLE)) {
            aamProp.setMuteenable(volumeControl.getMuteEnable());
            aamPropDao.saveAamProp(aamProp);
        }
        return aamProp.getMuteenable();
    }

    /**
     * Returns the incoming zone unchanged (null from update) when the name is not dirty. Otherwise
     * it loads the zone, renames it and saves it, and processPropCategories reuses that loaded
     * zone.
     */
    private AamZone processName(VolumeControlJson volumeControl, int volumeControlId, AamZone aamZone) {
        if (volumeControl.isDirtyField(VolumeControlJson.Fields.NAME)) {
            aamZone = aamZoneDao.getAamZone(volumeControlId, NetspkEAamZoneType.VOLUME);
            aamZone.setName(volumeControl.getName());
            aamZoneDao.save(aamZone);
        }
        return aamZone;
    }

    /**
     * Stored categories whose category id is no longer requested.
     */
    private List<AamPropCategory> findCategoriesForDelete(List<AamPropCategory> oldCategories, List<AamPropCategory> newCategories) {
        return removeSame(oldCategories, newCategories);
    }

    /**
     * Requested categories whose category id has no stored row yet.
     */
    private List<AamPropCategory> findCategoriesForInsert(List<AamPropCategory> oldCategories, List<AamPropCategory> newCategories) {
        return removeSame(newCategories, oldCategories);
    }

    /**
     * Keeps the entries of the first list whose category id appears nowhere in the second. Removal
     * is done on a copy, so the list being iterated is never modified. Cost grows with the product
     * of the two sizes.
     */
    private List<AamPropCategory> removeSame(List<AamPropCategory> fullCategories, List<AamPropCategory> toRemoveCategories) {
        List<AamPropCategory> result = new ArrayList<>(fullCategories);
        fullCategories.forEach(nc -> {
            toRemoveCategories.forEach(oc -> {
                // intValue compares the numbers; == on two Integer objects would compare
                // references and can fail for values outside the small boxed cache.
                if (nc.getCategoryid().intValue() == oc.getCategoryid().intValue()) {
                    result.remove(nc);
                }
            });
        });
        return result;
    }

    /**
     * Gives each requested category that matches a stored one the stored row's id, so the saved
     * entry carries the existing row's id. This mutates the new entries themselves, which are the
     * objects held in the prop's list.
     */
    private List<AamPropCategory> findCategoriesForUpdate(List<AamPropCategory> oldCategories, List<AamPropCategory> newCategories) {
        List<AamPropCategory> result = new ArrayList<>();
        oldCategories.forEach(oc -> {
            newCategories.forEach(nc -> {
                if (nc.getCategoryid().intValue() == oc.getCategoryid().intValue()) {
                    nc.setId(oc.getId());
                    result.add(nc);
                }
            });
        });
        return result;
    }

    /**
     * Two passes keyed on child id: requested binds with no stored match are saved, then stored
     * binds with no requested match are deleted by id. Binds present in both lists are left alone.
     * Example: stored children 4 and 5 with requested 5 and 6 saves 6 and deletes 4.
     */
    private void compareAndSaveBinds(List<AamZoneBind> savedZoneBinds, List<AamZoneBind> newZoneBinds) {
        List<AamZoneBind> newBindsToAdd = new ArrayList<>(newZoneBinds);
        newZoneBinds.forEach(nb -> {
            savedZoneBinds.forEach(sb -> {
                if (isSame(sb, nb)) {
                    newBindsToAdd.remove(nb);
                }
            });
        });
        newBindsToAdd.forEach(aamZoneBindDao::save);
        List<AamZoneBind> oldBindsToDelete = new ArrayList<>(savedZoneBinds);
        savedZoneBinds.forEach(sb -> {
            newZoneBinds.forEach(nb -> {
                if (isSame(sb, nb)) {
                    oldBindsToDelete.remove(sb);
                }
            });
        });
        oldBindsToDelete.forEach(b -> aamZoneBindDao.delete(b.getId()));
    }

    /**
     * The same add-then-delete reconciliation as for binds, keyed on sink id; sinks present in
     * both lists are not rewritten.
     */
    private void compareAndSaveSinks(List<AamZoneSink> savedZoneSinks, List<AamZoneSink> newZoneSinks) {
        List<AamZoneSink> newSinksToAdd = new ArrayList<>(newZoneSinks);
        newZoneSinks.forEach(ns -> {
            savedZoneSinks.forEach(ss -> {
                if (isSame(ss, ns)) {
                    newSinksToAdd.remove(ns);
                }
            });
        });
        newSinksToAdd.forEach(aamZoneSinkDao::save);
        List<AamZoneSink> oldSinksToDelete = new ArrayList<>(savedZoneSinks);
        savedZoneSinks.forEach(ss -> {
            newZoneSinks.forEach(ns -> {
                if (isSame(ss, ns)) {
                    oldSinksToDelete.remove(ss);
                }
            });
        });
        oldSinksToDelete.forEach(s -> aamZoneSinkDao.delete(s.getId()));
    }

    /**
     * The same add-then-delete reconciliation, keyed on accessory id.
     */
    private void compareAndSaveAccessories(List<AamZoneAccessory> savedZoneAccessory, List<AamZoneAccessory> newZoneAccessory) {
        List<AamZoneAccessory> newAccessoriesToAdd = new ArrayList<>(newZoneAccessory);
        newZoneAccessory.forEach(na -> {
            savedZoneAccessory.forEach(sa -> {
                if (isSame(sa, na)) {
                    newAccessoriesToAdd.remove(na);
                }
            });
        });
        newAccessoriesToAdd.forEach(aamZoneAccessoryDao::save);
        List<AamZoneAccessory> oldAccessoriesToDelete = new ArrayList<>(savedZoneAccessory);
        savedZoneAccessory.forEach(sa -> {
            newZoneAccessory.forEach(na -> {
                if (isSame(sa, na)) {
                    oldAccessoriesToDelete.remove(sa);
                }
            });
        });
        oldAccessoriesToDelete.forEach(s -> aamZoneAccessoryDao.delete(s.getId()));
    }

    /**
     * Compares only the child zone id. The owning zone id needs no check because both lists are
     * built for the same volume control.
     */
    private boolean isSame(AamZoneBind savedZoneBinds, AamZoneBind candidateZoneBind) {
        return savedZoneBinds.getChildid().intValue() == candidateZoneBind.getChildid().intValue();
    }

    /**
     * Compares only the sink id, for the same reason as the bind comparison.
     */
    private boolean isSame(AamZoneSink savedZoneBinds, AamZoneSink candidateZoneBind) {
        return savedZoneBinds.getSinkid().intValue() == candidateZoneBind.getSinkid().intValue();
    }

    /**
     * Compares only the accessory id; both lists belong to one volume control.
     */
    private boolean isSame(AamZoneAccessory savedZoneAccessory, AamZoneAccessory candidateZoneAccessory) {
        return savedZoneAccessory.getAccessoryid().intValue() == candidateZoneAccessory.getAccessoryid().intValue();
    }

    /**
     * Builds the full view from the stored zone, with the numeric id turned into a string.
     * Offsets, mute and content types come from the zone's prop, while each link list is fetched
     * by its own DAO query.
     */
    private VolumeControlJson transformToJson(AamZone aamZone) {
        VolumeControlJson volumeControlJson = new VolumeControlJson();
        volumeControlJson.setId(aamZone.getId().toString());
        volumeControlJson.setName(aamZone.getName());
        volumeControlJson.setZones(extractZones(aamZone));
        volumeControlJson.setDevices(extractDevices(aamZone));
        volumeControlJson.setContentTypes(VolumeControlUtils.extractCategories(aamZone));
        volumeControlJson.setMinOffset(VolumeControlUtils.extractMinOffset(aamZone));
        volumeControlJson.setMaxOffset(VolumeControlUtils.extractMaxOffset(aamZone));
        volumeControlJson.setCurrentOffset(VolumeControlUtils.extractCurrentOffset(aamZone));
        volumeControlJson.setDefaultOffset(VolumeControlUtils.extractDefaultOffset(aamZone));
        volumeControlJson.setMute(VolumeControlUtils.extractMute(aamZone));
        volumeControlJson.setMuteEnable(VolumeControlUtils.extractMuteEnable(aamZone));
        volumeControlJson.setAccessories(extractAccessories(aamZone));
        return volumeControlJson;
    }

    private List<DeviceShortJson> extractDevices(AamZone aamZone) {
        // Each sink link is resolved from sink to device sink to device, giving the device's
        // string id as the MAC and the device's name.
        List<AamZoneSink> aamZoneSinks = aamZoneSinkDao.listByZoneId(aamZone.getId());
        return aamZoneSinks.stream()
                .map(aamZoneSink -> {
                    DeviceShortJson deviceShortJson = new DeviceShortJson();
                    AamDev aamDev = aamDevDao.getDevice(aamDevSinkDao.getAamDevSink(aamZoneSink.getSinkid()).getDevid());
                    deviceShortJson.setMac(aamDev.getStringid());
                    deviceShortJson.setName(aamDev.getName());
                    //find first physical zone on device
                    aamZoneSinkDao.listBySinkId(aamZoneSink.getSinkid()).stream()
                            .filter(zs -> aamZoneDao.getAamZone(zs.getZoneid().intValue()).getType().equals(NetspkEAamZoneType.PHYSICAL.getCode()))
                            .findFirst()
                            .ifPresent(zs -> deviceShortJson.setZoneId(zs.getZoneid()));
                    // A device that sits in no physical zone keeps a null zone id and gets no
                    // path.
                    if (deviceShortJson.getZoneId() != null) {
                        deviceShortJson.setPath(com.dortedex.aam.admin.util.ZoneUtil.constructPath(deviceShortJson.getZoneId(), aamZoneDao, aamZoneBindDao));
                    }
                    return deviceShortJson;
                })
                .toList();
    }

    private List<ZoneBriefJson> extractZones(AamZone aamZone) {
        // Each bind's child zone becomes a brief entry built from the zone and bind DAOs.
        List<AamZoneBind> aamZoneBinds = aamZoneBindDao.listByZoneId(aamZone.getId());
        return aamZoneBinds.stream()
                .map(aamZoneBind -> com.dortedex.aam.admin.util.ZoneUtil.constructZoneBrief(aamZoneBind.getChildid(), aamZoneDao, aamZoneBindDao))
                .toList();
    }

    private List<AccessoryShortJson> extractAccessories(AamZone aamZone) {
        List<AamZoneAccessory> aamZoneAccessories = aamZoneAccessoryDao.getByZone(aamZone.getId());
        return aamZoneAccessories.stream().map(this::transformToShortJson).toList();
    }

    /**
     * The serial number is always left null here, and the status is null when the accessory has no
     * stat record.
     */
    private AccessoryShortJson transformToShortJson(AamZoneAccessory aamZoneAccessory) {
        AccessoryShortJson result = new AccessoryShortJson();
        result.setId(aamZoneAccessory.getAccessoryid());
        result.setSerialNumber(null);
        result.setStatus(aamZoneAccessory.getAccessory().getStat() != null ?
                aamZoneAccessory.getAccessory().getStat().getStateEnum() : null);
        result.setName(aamZoneAccessory.getAccessory().getName());
        result.setAccessoryHostDevice(AccessoryUtil.extractHostDevice(aamZoneAccessory.getAccessory()));
        return result;
    }

    /**
     * zoneId is the owning volume control and the second argument becomes the child; nothing is
     * saved here.
     */
    private AamZoneBind createBind(int zoneId, int physicalZoneId) {
        AamZoneBind result = new AamZoneBind();
        result.setChildid(physicalZoneId);
        result.setZoneid(zoneId);
        return result;
    }

    /**
     * Loads the device with its sinks by MAC. A volume control links to sinks, so a device is
     * accepted only with exactly one sink; otherwise the request fails with status 503 naming the
     * MAC.
     */
    private AamZoneSink createSink(int zoneId, String mac) {
        // get sinks
        AamDev device = aamDevDao.getDeviceAndSinks(mac);
        List<AamDevSink> devSinks = device.getDevSinks();
        if (devSinks.size() != 1) {
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(VolumeControllerExceptionCodes.AXIS_AAM_ONE_SINK_PER_DEVICE,
                    503, mac));
        }
        AamZoneSink result = new AamZoneSink();
        // The single sink's id becomes the key that isSame later compares.
        result.setSinkid(devSinks.get(0).getId());
        result.setZoneid(zoneId);
        return result;
    }

}
