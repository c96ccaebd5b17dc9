/*
 * Reads and writes the auto_update row whose id is ROW_ID through named-parameter SQL. getStatus
 * maps its three columns into an AutoUpdateStatus, and each save method updates only its own
 * columns.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.api.json.AutoUpdateStatus;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Map;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class AutoUpdateDaoImpl implements AutoUpdateDao {

    private static final int ROW_ID = 1;

    private final NamedParameterJdbcTemplate jdbc;

    public AutoUpdateDaoImpl(NamedParameterJdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    @Override
    public AutoUpdateStatus getStatus() {
        // If the row is missing, queryForObject throws rather than returning null; a NULL
        // check_period is read as 0 by getInt.
        return jdbc.queryForObject("select check_period, last_check, available_version from auto_update where id = :id",
                Map.of("id", ROW_ID), (rs, i) -> {
                    AutoUpdateStatus status = new AutoUpdateStatus();
                    status.setCheckPeriod(rs.getInt("check_period"));
                    Timestamp lastCheck = rs.getTimestamp("last_check");
                    status.setLastCheck(lastCheck == null ? null : lastCheck.toLocalDateTime());
                    status.setAvailableVersion(rs.getString("available_version"));
                    return status;
                });
    }

    @Override
    public void saveCheckPeriod(int checkPeriod) {
        // Nothing is inserted: if the row is absent, the update changes nothing and no error is
        // raised.
        jdbc.update("update auto_update set check_period = :checkPeriod where id = :id",
                Map.of("checkPeriod", checkPeriod, "id", ROW_ID));
    }

    @Override
    public void saveCheck(LocalDateTime lastCheck, String availableVersion) {
        // MapSqlParameterSource is used instead of Map.of because lastCheck or availableVersion
        // may be null, which Map.of would reject.
        jdbc.update("update auto_update set last_check = :lastCheck, available_version = :availableVersion where id = :id",
                new MapSqlParameterSource("lastCheck", lastCheck).addValue("availableVersion", availableVersion)
                        .addValue("id", ROW_ID));
    }
}
