// Stand-in for the outside audio engine (its scheduled-session control), which is not part of this program.
package stubs.engine;

import cz.nn.netspeaker.common.gen.enums.AppEResult;
import cz.nn.netspeaker.common.gen.enums.AppEResultType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamCommand;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamCommandState;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSessionCommand;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Answers CONTROL_SCHED_SESSION commands (aam_maintenance, int1 = PLAY or STOP, int2 = the
 * aam_sched_event id, which is the scheduler id): the scheduler is marked started (PLAY) or not
 * (STOP) and the command set IDLE with result GENERAL/OK; a command whose scheduler is gone ends
 * with result NOT_FOUND, one with another int1 with UNKNOWN.
 */
@Component
@ConditionalOnProperty(name = "engine.standin.enabled", havingValue = "true")
@Slf4j
public class SchedSessionCommandStandIn {

    private final NamedParameterJdbcTemplate jdbc;
    private final TransactionTemplate transactionTemplate;

    public SchedSessionCommandStandIn(NamedParameterJdbcTemplate jdbc, TransactionTemplate transactionTemplate) {
        this.jdbc = jdbc;
        this.transactionTemplate = transactionTemplate;
    }

    @Scheduled(fixedDelay = 500)
    public void answerCommands() {
        MapSqlParameterSource params = new MapSqlParameterSource("command", NetspkEAamCommand.CONTROL_SCHED_SESSION.getCode())
                .addValue("run", NetspkEAamCommandState.RUN.getCode())
                .addValue("idle", NetspkEAamCommandState.IDLE.getCode())
                .addValue("play", NetspkEAamSessionCommand.PLAY.getCode())
                .addValue("stop", NetspkEAamSessionCommand.STOP.getCode())
                .addValue("general", AppEResultType.GENERAL.getCode())
                .addValue("ok", AppEResult.OK.getCode())
                .addValue("notFound", AppEResult.NOT_FOUND.getCode())
                .addValue("unknown", AppEResult.UNKNOWN.getCode());
        try {
            transactionTemplate.executeWithoutResult(status -> {
                List<Integer> ids = jdbc.queryForList("select id from aam_maintenance where command = :command"
                        + " and state = :run order by id for update", params, Integer.class);
                if (ids.isEmpty()) {
                    return;
                }
                params.addValue("ids", ids);
                jdbc.update("update db_itf_schedulers s set started = (m.int1 = :play) from aam_maintenance m"
                        + " where m.id in (:ids) and m.int1 in (:play, :stop) and s.id = m.int2"
                        + " and exists (select 1 from aam_sched_event e where e.id = m.int2)", params);
                jdbc.update("update aam_maintenance m set state = :idle, result_type = :general, result_id = case"
                        + " when not exists (select 1 from aam_sched_event e where e.id = m.int2) then :notFound"
                        + " when m.int1 in (:play, :stop) then :ok else :unknown end where m.id in (:ids)", params);
            });
        } catch (RuntimeException e) {
            log.warn("Scheduled session stand-in: commands not answered", e);
        }
    }
}
