/*
 * Reads the licence state and the uploaded licence files that an outside manager keeps, and turns
 * them into JSON for the admin API. getLicenseState and getLicense both take their status from
 * licAxisLicenceStatesDao.getCurrent() through LicenseUtil.transformToJson, but each reads the row
 * on its own. getLicense builds a system description from several sources: the site name, the
 * global property uuid, the machine id, the build name and version, and one unit per node. upload
 * only stores the text as a new row, and the returned id lets loadLicense read that row's later
 * state.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.license.StateJson;
import com.dortedex.aam.admin.api.json.license.SystemDescriptionJson;
import com.dortedex.aam.admin.api.json.license.SystemPropertyJson;
import com.dortedex.aam.admin.api.json.license.SystemUnitJson;
import com.dortedex.aam.admin.apiweb.v1.controller.globalsettings.ComputerIdJson;
import com.dortedex.aam.admin.apiweb.v1.controller.globalsettings.LicenseStateJson;
import com.dortedex.aam.admin.apiweb.v1.controller.license.LicenseWrapperJson;
import com.dortedex.aam.admin.db.model.sub.LicAxisLicenceStates;
import com.dortedex.aam.admin.db.model.sub.LicSourcesInstalled;
import com.dortedex.aam.admin.orm.dao.AamGlobalPropDao;
import com.dortedex.aam.admin.orm.dao.AamSiteDao;
import com.dortedex.aam.admin.orm.dao.DbItfInstancesDao;
import com.dortedex.aam.admin.orm.dao.LicAxisLicenceStatesDao;
import com.dortedex.aam.admin.orm.dao.LicSourcesInstalledDao;
import com.dortedex.aam.admin.settings.license.LicenseStatusJson;
import com.dortedex.aam.admin.util.LicenseUtil;

import cz.nn.netspeaker.common.gen.enums.LicEAxisStatus;
import cz.nn.netspeaker.common.gen.enums.LicEState;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.info.BuildProperties;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class LicenseServiceImpl implements LicenseService {

    /**
     * The host id on Linux (systemd); other hosts have no computer id here.
     */
    private static final Path MACHINE_ID = Path.of("/etc/machine-id");

    private final LicAxisLicenceStatesDao licAxisLicenceStatesDao;
    private final LicSourcesInstalledDao licSourcesInstalledDao;
    private final AamSiteDao aamSiteDao;
    private final AamGlobalPropDao aamGlobalPropDao;
    private final DbItfInstancesDao dbItfInstancesDao;
    private final BuildProperties buildProperties;

    public LicenseServiceImpl(LicAxisLicenceStatesDao licAxisLicenceStatesDao,
                              LicSourcesInstalledDao licSourcesInstalledDao,
                              AamSiteDao aamSiteDao,
                              AamGlobalPropDao aamGlobalPropDao,
                              DbItfInstancesDao dbItfInstancesDao,
                              BuildProperties buildProperties) {
        this.licAxisLicenceStatesDao = licAxisLicenceStatesDao;
        this.licSourcesInstalledDao = licSourcesInstalledDao;
        this.aamSiteDao = aamSiteDao;
        this.aamGlobalPropDao = aamGlobalPropDao;
        this.dbItfInstancesDao = dbItfInstancesDao;
        this.buildProperties = buildProperties;
    }

    /**
     * VALID by the same rule as the licence gate (LicenseAuthenticationManager.isLicensed): a state
     * row exists and its status is not NON_LICENSED. Expiry and OEM come from the state row.
     */
    @Override
    public LicenseStateJson getLicenseState() {
        Optional<LicAxisLicenceStates> current = licAxisLicenceStatesDao.getCurrent();
        LicenseStatusJson status = LicenseUtil.transformToJson(current);
        // The status alone does not decide: transformToJson also receives an empty Optional, so
        // presence is tested separately, and with no row the result is INVALID whatever status
        // comes back.
        boolean licensed = current.isPresent() && status.getStatus() != LicEAxisStatus.NON_LICENSED;

        LicenseStateJson licenseStateJson = new LicenseStateJson();
        licenseStateJson.setStateStatus(licensed ? LicEState.VALID : LicEState.INVALID);
        current.ifPresent(state -> {
            LocalDateTime validTo = state.getLicExpiry();
            licenseStateJson.setValidTo(validTo);
            // A row without an expiry leaves remainingHours unset, so only validTo (null) is sent.
            if (validTo != null) {
                // Duration.toHours truncates toward zero, so an expiry 90 minutes ahead gives 1. A
                // past expiry gives a negative count, which Math.max raises to 0.
                long hours = Duration.between(LocalDateTime.now(), validTo).toHours();
                licenseStateJson.setRemainingHours((int) Math.max(0, hours));
            }
            licenseStateJson.setOem(state.getOem());
        });
        return licenseStateJson;
    }

    @Override
    public LicenseWrapperJson getLicense() {
        SystemDescriptionJson description = new SystemDescriptionJson();
        description.setAlias(aamSiteDao.getPrivateLeaderSite().getName());
        description.setDescriptionId(String.valueOf(aamGlobalPropDao.getAamGlobalProp().getUuid()));
        // The instance id comes from getComputerId: the upper-case machine id, or null when the
        // host has none.
        ComputerIdJson computerId = getComputerId();
        description.setInstanceId(computerId == null ? null : computerId.getComputerId());
        description.setProduct(buildProperties.getName());
        // Unlike getLicenseState, this sends the raw status name from transformToJson rather than
        // VALID or INVALID, and the second StateJson argument stays null.
        description.setState(new StateJson(LicenseUtil.transformToJson(licAxisLicenceStatesDao.getCurrent()).getStatus().name(), null));
        description.setProperties(List.of(new SystemPropertyJson("version", buildProperties.getVersion())));
        // Each node becomes one unit of kind "node". The unit is keyed by the node id as text and
        // carries the node name as its only property.
        description.setUnits(dbItfInstancesDao.getAll().stream()
                .map(node -> new SystemUnitJson(String.valueOf(node.getId()), "node",
                        List.of(new SystemPropertyJson("name", node.getName()))))
                .toList());
        // The timestamp is taken in UTC at each call.
        description.setUpdatedDate(OffsetDateTime.now(ZoneOffset.UTC));

        LicenseWrapperJson licenseWrapperJson = new LicenseWrapperJson();
        licenseWrapperJson.setSystemDescription(description);
        return licenseWrapperJson;
    }

    @Override
    public byte[] findBestLicenseFile() {
        // Only rows in VALID state count, and findLatestByState picks the newest. The stored text
        // is encoded as UTF-8. With no such row an empty array is returned, not null.
        return licSourcesInstalledDao.findLatestByState(LicEState.VALID.getCode())
                .map(LicSourcesInstalled::getData)
                .map(data -> data.getBytes(StandardCharsets.UTF_8))
                .orElse(new byte[0]);
    }

    @Override
    public ComputerIdJson getComputerId() {
        // isReadable covers an absent file without an exception. An IOException on the read itself
        // is logged, and the method then returns null.
        try {
            if (Files.isReadable(MACHINE_ID)) {
                // trim removes surrounding whitespace such as a final newline. An empty or
                // whitespace-only file therefore yields null.
                String id = Files.readString(MACHINE_ID).trim();
                if (!id.isEmpty()) {
                    return new ComputerIdJson(id.toUpperCase());
                }
            }
        } catch (IOException e) {
            log.warn("Unable to read {}", MACHINE_ID, e);
        }
        return null;
    }

    /**
     * The row starts INSTALLED; the licence manager moves it to VALID or to a refusal.
     */
    @Override
    public Integer upload(String licenseText) {
        // isBlank rejects whitespace-only text as well as empty text, so "  \n" is refused before
        // any row is written.
        if (licenseText == null || licenseText.isBlank()) {
            throw new IllegalArgumentException("The licence file is empty");
        }
        LicSourcesInstalled source = new LicSourcesInstalled();
        source.setState(LicEState.INSTALLED.getCode());
        source.setData(licenseText);
        licSourcesInstalledDao.save(source);
        // The id is read after save, so this relies on save setting it on this same object.
        return source.getId();
    }

    @Override
    public LicSourcesInstalled loadLicense(Integer sourceId) {
        // An unknown id gives null rather than an exception.
        return licSourcesInstalledDao.findById(sourceId).orElse(null);
    }
}
