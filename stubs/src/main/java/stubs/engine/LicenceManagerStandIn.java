// Stand-in for the outside licence manager of the audio engine: it refuses every uploaded licence.
package stubs.engine;

import cz.nn.netspeaker.common.gen.enums.LicEState;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Moves every upload waiting in lic_sources_installed (INSTALLED) to INVALID. It writes no
 * licence state, so the server stays unlicensed.
 */
@Component
@ConditionalOnProperty(name = "engine.standin.enabled", havingValue = "true")
public class LicenceManagerStandIn {

    private final NamedParameterJdbcTemplate jdbc;

    public LicenceManagerStandIn(NamedParameterJdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    @Scheduled(fixedDelay = 500)
    public void refuseUploads() {
        jdbc.update("update lic_sources_installed set state = :invalid where state = :installed",
                new MapSqlParameterSource("invalid", LicEState.INVALID.getCode()).addValue("installed", LicEState.INSTALLED.getCode()));
    }
}
