/*
 * Builds destination configs from aam_prop rows that belong to the site or to a physical zone. It
 * attaches each config's class-setting uuids and writes the mute and enable codes back. Every
 * query shares the one SELECT and the type codes from params(). The writes first read the config,
 * so that an unknown uuid fails with 404 before anything is updated.
 */
package com.dortedex.aam.admin.apisite.destinationconfig;

import com.dortedex.aam.admin.apisite.Utils;
import com.dortedex.aam.admin.apisite.error.AxisApiException;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamPropType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Repository;

/**
 * Reads and writes aam_prop rows of the site and of physical zones. Mute and enable are stored as
 * NetspkEAamDefaultBool codes (null = default).
 */
@Repository
public class DestinationConfigRepoImpl implements DestinationConfigRepo {

    /**
     * The props that are destination configs, with the name of their site or zone. Class settings
     * of category type 2 are left out, as ClassSettingRepoImpl does.
     */
    private static final String SELECT = """
        select ap.id, ap.uuid, ap.enable, ap.mute, coalesce(s.name, z.name) as name
          from aam_prop ap
          left join aam_site s on ap.objecttype = :siteType and s.id = ap.objectid
          left join aam_zone z on ap.objecttype = :zoneType and z.id = ap.objectid and z.type = :physical
          where (s.id is not null or z.id is not null)""";

    /**
     * Also used inside the row mapper, which runs a nested query for each row it maps.
     */
    private final NamedParameterJdbcTemplate jdbc;

    public DestinationConfigRepoImpl(NamedParameterJdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    @Override
    public List<DestinationConfig> listDestinationConfigs() {
        // Ordering by ap.id keeps the listing order stable between calls.
        return jdbc.query(SELECT + " order by ap.id", params(), this::asDestinationConfig);
    }

    @Override
    public DestinationConfig getDestinationConfig(UUID uuid) {
        // Appending works because SELECT ends in its where clause. If two props shared a uuid, the
        // first row returned would win.
        List<DestinationConfig> found = jdbc.query(SELECT + " and ap.uuid = :uuid", params().addValue("uuid", uuid),
                this::asDestinationConfig);
        if (found.isEmpty()) {
            // Reports the not-found error code from AxisApiException's list with HTTP 404. The
            // same error comes up for a uuid whose prop belongs to neither the site nor a physical
            // zone.
            throw new AxisApiException(HttpStatus.NOT_FOUND, -32603, "Destination config with UUID " + uuid + " not found.");
        }
        return found.get(0);
    }

    @Override
    public void mute(UUID uuid, @Nullable Boolean mute) {
        // Called only for its check. A bare update on an unknown uuid would match no rows and
        // succeed silently, and this call also rules out props outside the destination set.
        getDestinationConfig(uuid);
        // Utils.bool2code turns the nullable flag into the stored default-bool code, so null
        // stores the default.
        jdbc.update("update aam_prop set mute = :code where uuid = :uuid",
                new MapSqlParameterSource("uuid", uuid).addValue("code", Utils.bool2code(mute)));
    }

    @Override
    public void enable(UUID uuid, @Nullable Boolean enabled) {
        getDestinationConfig(uuid);
        jdbc.update("update aam_prop set enable = :code where uuid = :uuid",
                new MapSqlParameterSource("uuid", uuid).addValue("code", Utils.bool2code(enabled)));
    }

    /**
     * Binds the type codes used by the left joins. A zone prop matches only when the zone's type
     * is PHYSICAL: a content zone's prop joins to neither table and the where clause drops it.
     */
    private static MapSqlParameterSource params() {
        return new MapSqlParameterSource("siteType", NetspkEAamPropType.SITE.getCode())
                .addValue("zoneType", NetspkEAamPropType.ZONE.getCode())
                .addValue("physical", NetspkEAamZoneType.PHYSICAL.getCode());
    }

    /**
     * A null enable or mute column reads as the default (null).
     */
    private DestinationConfig asDestinationConfig(ResultSet rs, int rowNum) throws SQLException {
        DestinationConfig config = new DestinationConfig(rs.getObject("uuid", UUID.class));
        config.setName(rs.getString("name"));
        // getInt returns 0 for SQL NULL, so only wasNull right after it can tell a missing code
        // from a real 0.
        int enable = rs.getInt("enable");
        config.setEnabled(rs.wasNull() ? null : Utils.code2bool(enable));
        int mute = rs.getInt("mute");
        config.setMute(rs.wasNull() ? null : Utils.code2bool(mute));
        // Runs one more query for each mapped row. Categories of type 2 are skipped, and the ids
        // keep the class settings in row order.
        config.setClassSettings(jdbc.query("""
                select apc.uuid
                  from aam_prop_category apc
                  join aam_category ac on ac.id = apc.categoryid
                  where apc.propid = :propId and ac.type != 2
                  order by apc.id""",
                new MapSqlParameterSource("propId", rs.getInt("id")), Utils::asResourceRef));
        return config;
    }
}
