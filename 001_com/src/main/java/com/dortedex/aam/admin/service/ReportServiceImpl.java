/*
 * Builds the plain-text diagnostics report by appending "name: value" lines to one StringBuilder.
 * The sources are the server version from VersionService, the licence state from
 * LicenseService.getLicenseState, and the site and node list from the DAOs. The database version
 * and row counts come straight through JdbcTemplate. The sections always come in the same order:
 * general facts, then Nodes, then Rows.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.apiweb.v1.controller.globalsettings.LicenseStateJson;
import com.dortedex.aam.admin.db.model.sub.DbItfInstances;
import com.dortedex.aam.admin.orm.dao.AamSiteDao;
import com.dortedex.aam.admin.orm.dao.DbItfInstancesDao;

import java.lang.management.ManagementFactory;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * The report is served without sign-in (/webapi/v1/report), so it holds no user data and no
 * secrets: versions, runtime, database, site, nodes, licence state and object counts.
 */
@Service
public class ReportServiceImpl implements ReportService {

    /**
     * Tables whose row counts are reported.
     */
    private static final List<String> COUNTED_TABLES = List.of("aam_dev", "aam_dev_sink", "aam_zone", "aam_dev_source",
            "db_itf_schedulers", "net_ip_port_stat");

    private final VersionService versionService;
    private final LicenseService licenseService;
    private final AamSiteDao aamSiteDao;
    private final DbItfInstancesDao dbItfInstancesDao;
    private final JdbcTemplate jdbcTemplate;

    public ReportServiceImpl(VersionService versionService, LicenseService licenseService, AamSiteDao aamSiteDao,
                             DbItfInstancesDao dbItfInstancesDao, JdbcTemplate jdbcTemplate) {
        this.versionService = versionService;
        this.licenseService = licenseService;
        this.aamSiteDao = aamSiteDao;
        this.dbItfInstancesDao = dbItfInstancesDao;
        this.jdbcTemplate = jdbcTemplate;
    }

    @Override
    public String getReport() {
        StringBuilder report = new StringBuilder();
        report.append("Server report\n");
        line(report, "Generated", LocalDateTime.now());
        line(report, "Server version", versionService.readAppVersion());
        line(report, "Java", System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")");
        line(report, "OS", System.getProperty("os.name") + " " + System.getProperty("os.version") + " (" + System.getProperty("os.arch") + ")");
        // Uptime in milliseconds becomes a Duration with the nanos dropped. It prints in ISO form,
        // so 3725000 ms shows as PT1H2M5S.
        line(report, "Uptime", Duration.ofMillis(ManagementFactory.getRuntimeMXBean().getUptime()).withNanos(0));
        // Used memory is total heap minus free heap. Both figures are divided by 1048576 into
        // whole MiB, so 268435456 bytes shows as 256.
        line(report, "Memory used/max MB", (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1048576
                + "/" + Runtime.getRuntime().maxMemory() / 1048576);
        // One query returns the database's version string.
        line(report, "Database", jdbcTemplate.queryForObject("select version()", String.class));
        line(report, "Site", aamSiteDao.getPrivateLeaderSite().getName());

        LicenseStateJson licenseState = licenseService.getLicenseState();
        // Shows only VALID or INVALID, plus the expiry when the state row has one.
        line(report, "Licence", licenseState.getStateStatus() + (licenseState.getValidTo() == null ? "" : ", valid to " + licenseState.getValidTo()));

        report.append("\nNodes\n");
        for (DbItfInstances node : dbItfInstancesDao.getAll()) {
            // Writes one line per node, keyed by node id, such as "  3: Hall".
            line(report, String.valueOf(node.getId()), node.getName());
        }

        report.append("\nRows\n");
        for (String table : COUNTED_TABLES) {
            // The table names are joined into the SQL because a table name cannot be a bound
            // parameter. They come only from COUNTED_TABLES.
            line(report, table, jdbcTemplate.queryForObject("select count(*) from " + table, Long.class));
        }
        return report.toString();
    }

    private static void line(StringBuilder report, String name, Object value) {
        // Every line is indented two spaces, which sets it off from the unindented section
        // headers.
        report.append("  ").append(name).append(": ").append(value).append('\n');
    }
}
