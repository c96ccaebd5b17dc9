/*
 * Reads and writes weekly opening hours, stored as one db_itf_opening_hours row per prop with an
 * opening and a closing column for each day. Each public method resolves a prop id, either of the
 * private leader site or of a zone, and passes it to update or toJson. zoneHours adds the check
 * that the zone's row exists. DAYS pairs each day's json accessors with its two column accessors,
 * so update and toJson loop over one table instead of seven copied blocks.
 */
package com.dortedex.aam.admin.service;

import static cz.nn.common.spring.web.error.ExceptionCodesUtils.prepareAxisErrorResponse;

import com.dortedex.aam.admin.apiweb.v1.controller.site.OpeningHoursDayJson;
import com.dortedex.aam.admin.apiweb.v1.controller.site.OpeningHoursJson;
import com.dortedex.aam.admin.db.model.sub.AamZone;
import com.dortedex.aam.admin.db.model.sub.DbItfOpeningHours;
import com.dortedex.aam.admin.error.ZoneExceptionCodes;
import com.dortedex.aam.admin.orm.dao.AamSiteDao;
import com.dortedex.aam.admin.orm.dao.AamZoneDao;
import com.dortedex.aam.admin.orm.dao.DbItfOpeningHoursDao;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.AxisErrorResponse;

import java.time.LocalTime;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The site's hours belong to the private leader site's prop, a zone's hours to the zone's prop.
 */
@Service
@Transactional
public class OpeningHoursServiceImpl implements OpeningHoursService {

    /**
     * One day: its json field and its two columns.
     */
    private record Day(String name, OpeningHoursJson.Fields field,
                       Function<OpeningHoursJson, OpeningHoursDayJson> jsonGetter,
                       BiConsumer<OpeningHoursJson, OpeningHoursDayJson> jsonSetter,
                       Function<DbItfOpeningHours, LocalTime> openingGetter,
                       BiConsumer<DbItfOpeningHours, LocalTime> openingSetter,
                       Function<DbItfOpeningHours, LocalTime> closingGetter,
                       BiConsumer<DbItfOpeningHours, LocalTime> closingSetter) {
    }

    /**
     * The order runs Monday to Sunday. update validates in this order, so when two days are
     * invalid the error names the earlier one under its name field.
     */
    private static final List<Day> DAYS = List.of(
            new Day("monday", OpeningHoursJson.Fields.MONDAY, OpeningHoursJson::getMonday, OpeningHoursJson::setMonday,
                    DbItfOpeningHours::getMondayopening, DbItfOpeningHours::setMondayopening,
                    DbItfOpeningHours::getMondayclosing, DbItfOpeningHours::setMondayclosing),
            new Day("tuesday", OpeningHoursJson.Fields.TUESDAY, OpeningHoursJson::getTuesday, OpeningHoursJson::setTuesday,
                    DbItfOpeningHours::getTuesdayopening, DbItfOpeningHours::setTuesdayopening,
                    DbItfOpeningHours::getTuesdayclosing, DbItfOpeningHours::setTuesdayclosing),
            new Day("wednesday", OpeningHoursJson.Fields.WEDNESDAY, OpeningHoursJson::getWednesday,
                    OpeningHoursJson::setWednesday,
                    DbItfOpeningHours::getWednesdayopening, DbItfOpeningHours::setWednesdayopening,
                    DbItfOpeningHours::getWednesdayclosing, DbItfOpeningHours::setWednesdayclosing),
            new Day("thursday", OpeningHoursJson.Fields.THURSDAY, OpeningHoursJson::getThursday,
                    OpeningHoursJson::setThursday,
                    DbItfOpeningHours::getThursdayopening, DbItfOpeningHours::setThursdayopening,
                    DbItfOpeningHours::getThursdayclosing, DbItfOpeningHours::setThursdayclosing),
            new Day("friday", OpeningHoursJson.Fields.FRIDAY, OpeningHoursJson::getFriday, OpeningHoursJson::setFriday,
                    DbItfOpeningHours::getFridayopening, DbItfOpeningHours::setFridayopening,
                    DbItfOpeningHours::getFridayclosing, DbItfOpeningHours::setFridayclosing),
            new Day("saturday", OpeningHoursJson.Fields.SATURDAY, OpeningHoursJson::getSaturday,
                    OpeningHoursJson::setSaturday,
                    DbItfOpeningHours::getSaturdayopening, DbItfOpeningHours::setSaturdayopening,
                    DbItfOpeningHours::getSaturdayclosing, DbItfOpeningHours::setSaturdayclosing),
            new Day("sunday", OpeningHoursJson.Fields.SUNDAY, OpeningHoursJson::getSunday, OpeningHoursJson::setSunday,
                    DbItfOpeningHours::getSundayopening, DbItfOpeningHours::setSundayopening,
                    DbItfOpeningHours::getSundayclosing, DbItfOpeningHours::setSundayclosing));

    private final DbItfOpeningHoursDao dbItfOpeningHoursDao;
    private final AamSiteDao aamSiteDao;
    private final AamZoneDao aamZoneDao;

    public OpeningHoursServiceImpl(DbItfOpeningHoursDao dbItfOpeningHoursDao, AamSiteDao aamSiteDao,
                                   AamZoneDao aamZoneDao) {
        this.dbItfOpeningHoursDao = dbItfOpeningHoursDao;
        this.aamSiteDao = aamSiteDao;
        this.aamZoneDao = aamZoneDao;
    }

    @Override
    public void updateOpeningHoursForSite(OpeningHoursJson openingHoursJson) {
        update(sitePropId(), openingHoursJson);
    }

    @Override
    @Transactional(readOnly = true)
    public OpeningHoursJson getOpeningHoursForSite() {
        // When no row exists yet, an empty entity stands in. Its null times make every day closed,
        // and nothing is saved here.
        return toJson(dbItfOpeningHoursDao.getForProp(sitePropId()).orElseGet(DbItfOpeningHours::new));
    }

    @Override
    public void updateOpeningHoursForZone(Integer zoneId, OpeningHoursJson openingHoursJson) {
        // zonePropId runs first, so an unknown zone fails before any row is read or made.
        update(zonePropId(zoneId), openingHoursJson);
    }

    @Override
    @Transactional(readOnly = true)
    public OpeningHoursJson getOpeningHoursForZone(Integer zoneId) {
        // Unlike the site, a zone without its own row gets a 404 rather than an all-closed json.
        return toJson(zoneHours(zoneId));
    }

    @Override
    public void deleteOpeningHoursForZone(Integer zoneId) {
        // zoneHours supplies both the row id and the 404 when the zone or its row is missing.
        dbItfOpeningHoursDao.delete(zoneHours(zoneId).getId());
    }

    private int sitePropId() {
        return aamSiteDao.getPrivateLeaderSite().getAamProp().getId();
    }

    /**
     * There are two separate 404 codes: one for an unknown zone and one for a zone without a prop.
     * Both carry the zone id as the message argument.
     */
    private int zonePropId(Integer zoneId) {
        AamZone zone = aamZoneDao.getAamZone(zoneId);
        if (zone == null) {
            throw new AxisErrorException(prepareAxisErrorResponse(ZoneExceptionCodes.AXIS_AAM_ZONE_NOT_FOUND,
                    HttpStatus.NOT_FOUND.value(), zoneId));
        }
        if (zone.getAamProp() == null) {
            throw new AxisErrorException(prepareAxisErrorResponse(
                    ZoneExceptionCodes.AXIS_AAM_PROPERTIES_FOR_ZONE_NOT_FOUND, HttpStatus.NOT_FOUND.value(), zoneId));
        }
        return zone.getAamProp().getId();
    }

    private DbItfOpeningHours zoneHours(Integer zoneId) {
        return dbItfOpeningHoursDao.getForProp(zonePropId(zoneId)).orElseThrow(() -> new AxisErrorException(
                new AxisErrorResponse("Zone [" + zoneId + "] has no opening hours of its own.", HttpStatus.NOT_FOUND)));
    }

    /**
     * A day sent as null is closed; a day's two times must both be set, closing after opening, or
     * both be empty.
     */
    private void update(int propId, OpeningHoursJson json) {
        // A new row gets only its prop id. Fields not sent stay null, so a first update that sends
        // only monday leaves the other six days closed.
        DbItfOpeningHours hours = dbItfOpeningHoursDao.getForProp(propId).orElseGet(() -> {
            DbItfOpeningHours created = new DbItfOpeningHours();
            created.setPropid(propId);
            return created;
        });
        // Only dirty fields are written. A json that omits name keeps the stored name, while one
        // that sends name as null clears it.
        if (json.isDirtyField(OpeningHoursJson.Fields.NAME)) {
            hours.setName(json.getName());
        }
        if (json.isDirtyField(OpeningHoursJson.Fields.STARTINGDAY)) {
            hours.setStartingday(json.getStartingDay());
        }
        for (Day day : DAYS) {
            // A day not sent keeps both of its stored times.
            if (!json.isDirtyField(day.field())) {
                continue;
            }
            OpeningHoursDayJson dayJson = day.jsonGetter().apply(json);
            LocalTime opening = dayJson == null ? null : dayJson.getOpeningTime();
            LocalTime closing = dayJson == null ? null : dayJson.getClosingTime();
            // This is an XOR of the two null tests. Opening 08:00 with a null closing fails here,
            // while both null passes and closes the day.
            if ((opening == null) != (closing == null)) {
                throw AxisErrorException.reportInvalidValue(day.name(),
                        "openingTime and closingTime must both be set or both be empty");
            }
            // closing cannot be null here because of the check above. Equal times fail, so 08:00
            // to 08:00 is refused, and so is a span past midnight such as 22:00 to 02:00.
            if (opening != null && !closing.isAfter(opening)) {
                throw AxisErrorException.reportInvalidValue(day.name(), "closingTime must be after openingTime");
            }
            // Both setters run even for a closed day, so the nulls clear any earlier times.
            day.openingSetter().accept(hours, opening);
            day.closingSetter().accept(hours, closing);
        }
        // A validation error is unchecked and is thrown before this save inside the transaction.
        // The call then rolls back, so the sent days are written all together or not at all.
        dbItfOpeningHoursDao.save(hours);
    }

    /**
     * Every day is in the json; a closed day has no times.
     */
    private static OpeningHoursJson toJson(DbItfOpeningHours hours) {
        OpeningHoursJson json = new OpeningHoursJson();
        json.setName(hours.getName());
        json.setStartingDay(hours.getStartingday());
        for (Day day : DAYS) {
            OpeningHoursDayJson dayJson = new OpeningHoursDayJson();
            dayJson.setOpeningTime(day.openingGetter().apply(hours));
            dayJson.setClosingTime(day.closingGetter().apply(hours));
            day.jsonSetter().accept(json, dayJson);
        }
        return json;
    }
}
