/*
 * Serves accessories to the web API by loading AamDevAccessory entities through AamDevAccessoryDao
 * and converting them to AccessoryJson with TO_JSON. Updates are partial: UPDATE_DATA_TO_ENTITY
 * copies only the fields the request marks dirty onto a freshly loaded entity, which is saved and
 * then loaded again. Zone binds carry both the destination (a content zone) and the volume control
 * (a volume zone), told apart by the bound zone's type. Identifying an accessory leaves the entity
 * alone and instead creates a maintenance command record.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.AccessoryJson;
import com.dortedex.aam.admin.api.json.VolumeControlShortJson;
import com.dortedex.aam.admin.api.json.ZoneShortJson;
import com.dortedex.aam.admin.apiweb.v1.controller.accessories.AccessoryUpdateData;
import com.dortedex.aam.admin.db.model.sub.AamDevAccessory;
import com.dortedex.aam.admin.db.model.sub.AamMaintenance;
import com.dortedex.aam.admin.db.model.sub.AamZone;
import com.dortedex.aam.admin.db.model.sub.AamZoneAccessory;
import com.dortedex.aam.admin.orm.dao.AamDevAccessoryDao;
import com.dortedex.aam.admin.orm.dao.AamMaintenanceDao;
import com.dortedex.aam.admin.util.AccessoryUtil;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.AxisErrorResponse;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamAccessoryType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamCommand;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamCommandState;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType;
import cz.nn.nnmapper.exception.NoRecordException;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

@Service
public class AccessoryServiceImpl implements AccessoryService {

    private final AamDevAccessoryDao aamDevAccessoryDao;
    private final AamMaintenanceDao aamMaintenanceDao;

    public AccessoryServiceImpl(AamDevAccessoryDao aamDevAccessoryDao, AamMaintenanceDao aamMaintenanceDao) {
        this.aamDevAccessoryDao = aamDevAccessoryDao;
        this.aamMaintenanceDao = aamMaintenanceDao;
    }

    /**
     * Builds the response from an entity. A missing stat yields a null status, and the serial
     * number is always sent as null.
     */
    private static final Function<AamDevAccessory, AccessoryJson> TO_JSON = devAccessory -> {
        AccessoryJson accessoryJson = new AccessoryJson();
        accessoryJson.setId(devAccessory.getId());
        accessoryJson.setName(devAccessory.getName());
        accessoryJson.setStatus(devAccessory.getStat() != null
                ? devAccessory.getStat().getStateEnum() : null);
        accessoryJson.setType(devAccessory.getTypeEnum());
        accessoryJson.setSerialNumber(null);
        accessoryJson.setEnabled(devAccessory.isEnable());

        // Content-type binds fill destination and volume-type binds fill volumeControl; other
        // types are skipped. If several binds share a type, the later one in the list wins, since
        // each match calls the setter again.
        if (devAccessory.getZoneBinds() != null) {
            devAccessory.getZoneBinds().forEach(zoneBind -> {
                AamZone zone = zoneBind.getZone();
                if (zone.getTypeEnum().equals(NetspkEAamZoneType.CONTENT)) {
                    ZoneShortJson zoneShortJson = new ZoneShortJson();
                    zoneShortJson.setId(zone.getId());
                    zoneShortJson.setName(zone.getName());
                    zoneShortJson.setType(zone.getTypeEnum());
                    accessoryJson.setDestination(zoneShortJson);
                } else if (zone.getTypeEnum().equals(NetspkEAamZoneType.VOLUME)) {
                    accessoryJson.setVolumeControl(new VolumeControlShortJson(zone.getId(), zone.getName()));
                }
            });
        }
        accessoryJson.setAccessoryHostDevice(AccessoryUtil.extractHostDevice(devAccessory));

        return accessoryJson;
    };

    /**
     * Each block runs only when the request marked that field dirty. An omitted field is left as
     * it is, while a field sent as null clears the matching zone bind.
     */
    private static final BiConsumer<AamDevAccessory, AccessoryUpdateData> UPDATE_DATA_TO_ENTITY = (devAccessory, updateData) -> {
        if (updateData.isDirtyField(AccessoryUpdateData.Fields.name)) {
            devAccessory.setName(updateData.getName());
        }

        // Both lists are made non-null first, so the stream lookups and add calls below never run
        // on null.
        if (devAccessory.getZoneBinds() == null) {
            devAccessory.setZoneBinds(new ArrayList<>());
        }
        if (devAccessory.getControls() == null) {
            devAccessory.setControls(new ArrayList<>());
        }

        if (updateData.isDirtyField(AccessoryUpdateData.Fields.volumeControlId)) {
            // Finds the current volume bind by the type of its loaded zone. Only the first match
            // is changed or removed.
            Optional<AamZoneAccessory> assignOpt = devAccessory.getZoneBinds().stream()
                    .filter(aamZoneAccessory1 -> aamZoneAccessory1.getZone().getTypeEnum().equals(NetspkEAamZoneType.VOLUME))
                    .findFirst();

            if (assignOpt.isPresent()) {
                if (updateData.getVolumeControlId() == null) {
                    devAccessory.getZoneBinds().remove(assignOpt.get());
                } else {
                    // Only the zone id changes here; the bind still holds its old zone object
                    // until the accessory is loaded again.
                    assignOpt.get().setZoneid(updateData.getVolumeControlId());
                }
            } else if (updateData.getVolumeControlId() != null) {
                // A new bind gets only the accessory and zone ids, with no zone object attached.
                AamZoneAccessory aamZoneAccessory = new AamZoneAccessory();
                aamZoneAccessory.setAccessoryid(devAccessory.getId());
                aamZoneAccessory.setZoneid(updateData.getVolumeControlId());
                devAccessory.getZoneBinds().add(aamZoneAccessory);
            }
        }

        if (updateData.isDirtyField(AccessoryUpdateData.Fields.destinationId)) {
            // The null check on getZone is needed because the volume block above may just have
            // added a bind with no zone object. Without it, setting both volumeControlId and
            // destinationId on an accessory that had no volume bind would throw on getTypeEnum.
            Optional<AamZoneAccessory> assignOpt = devAccessory.getZoneBinds().stream()
                    .filter(aamZoneAccessory1 -> aamZoneAccessory1.getZone() != null
                            && aamZoneAccessory1.getZone().getTypeEnum().equals(NetspkEAamZoneType.CONTENT))
                    .findFirst();

            if (assignOpt.isPresent()) {
                if (updateData.getDestinationId() == null) {
                    devAccessory.getZoneBinds().remove(assignOpt.get());
                } else {
                    assignOpt.get().setZoneid(updateData.getDestinationId());
                }
            } else if (updateData.getDestinationId() != null) {
                AamZoneAccessory aamZoneAccessory = new AamZoneAccessory();
                aamZoneAccessory.setAccessoryid(devAccessory.getId());
                aamZoneAccessory.setZoneid(updateData.getDestinationId());
                devAccessory.getZoneBinds().add(aamZoneAccessory);
            }
        }

        if(updateData.isDirtyField(AccessoryUpdateData.Fields.enabled)) {
            devAccessory.setEnable(updateData.getEnabled());
        }
    };

    @Override
    public AccessoryJson getOne(int accessoryId) {
        AamDevAccessory devAccessory;
        try{
            devAccessory = aamDevAccessoryDao.findById(accessoryId);
        } catch (NoRecordException e){
            // A missing record becomes a 404 response that names the requested id.
            throw new AxisErrorException(new AxisErrorResponse(
                    "Accessory with id " + accessoryId + " not found.", HttpStatus.NOT_FOUND));
        }
        return TO_JSON.apply(devAccessory);
    }

    @Override
    public List<AccessoryJson> getAccessories(NetspkEAamAccessoryType[] types) {
        return aamDevAccessoryDao.findAllByTypes(types).stream().map(TO_JSON).toList();
    }

    @Override
    public void delete(Integer accessoryId) {
        aamDevAccessoryDao.deleteById(accessoryId);
    }

    @Override
    public AccessoryJson update(Integer accessoryId, AccessoryUpdateData data) {
        // Unlike getOne, a missing id is not mapped to a 404 here; whatever findById throws goes
        // to the caller.
        AamDevAccessory aamDevAccessory = aamDevAccessoryDao.findById(accessoryId);
        UPDATE_DATA_TO_ENTITY.accept(aamDevAccessory, data);
        aamDevAccessoryDao.save(aamDevAccessory);
        // Loaded again after save so that binds whose zone ids were changed or newly added come
        // back with their zone objects. TO_JSON needs those objects to fill destination and volume
        // control.
        return TO_JSON.apply(aamDevAccessoryDao.findById(accessoryId));
    }

    @Override
    public void identifyAccessory(Integer accessoryId, Integer duration) {
        // Records the identify request as a maintenance row in the RUN state, with the accessory
        // id in int1 and the duration in int2. The accessory itself is neither loaded nor checked.
        AamMaintenance aamMaintenance = new AamMaintenance();
        aamMaintenance.setCommand(NetspkEAamCommand.IDENTIFY_ACCESSORY.getCode());
        aamMaintenance.setState(NetspkEAamCommandState.RUN.getCode());
        aamMaintenance.setInt1(accessoryId);
        aamMaintenance.setRemove(true);
        // A null duration falls back to 5.
        aamMaintenance.setInt2(Objects.requireNonNullElse(duration, 5));
        aamMaintenanceDao.create(aamMaintenance);
    }


}
