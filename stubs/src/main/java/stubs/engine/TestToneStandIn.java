// Stand-in for the outside audio engine (its test tone player), which is not part of this program.
package stubs.engine;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamCommand;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamCommandState;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Answers TEST_TONE commands (aam_maintenance, int1 = sink, int2 = 1 play / 0 stop) as the engine
 * does: a play command is confirmed with state RUN (the tone sounds), then set IDLE with result OK
 * when the tone is over; a stop command ends the sink's running tones and itself at once.
 */
@Component
@ConditionalOnProperty(name = "engine.standin.enabled", havingValue = "true")
public class TestToneStandIn {

    private static final Logger log = LoggerFactory.getLogger(TestToneStandIn.class);

    private static final long TONE_MILLIS = 3_000;
    private static final int RESULT_TYPE_GENERAL = 0;
    private static final int RESULT_OK = 0;

    private final NamedParameterJdbcTemplate jdbc;

    /**
     * Play commands confirmed so far, with the time their tone started.
     */
    private final Map<Integer, Long> playing = new ConcurrentHashMap<>();

    public TestToneStandIn(NamedParameterJdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    @Scheduled(fixedDelay = 500)
    public void answerCommands() {
        try {
            List<Map<String, Object>> rows = jdbc.queryForList("select id, int1, int2 from aam_maintenance"
                    + " where command = :command and state = :run order by id", params());
            for (Map<String, Object> row : rows) {
                answer(((Number) row.get("id")).intValue(), (Number) row.get("int1"), (Number) row.get("int2"));
            }
        } catch (RuntimeException e) {
            log.warn("Test tone stand-in: commands not answered", e);
        }
    }

    private void answer(int id, Number sinkId, Number play) {
        long now = System.currentTimeMillis();
        if (play == null || play.intValue() == 0) {
            List<Integer> ended = jdbc.queryForList("update aam_maintenance set state = :idle, result_type = :type,"
                    + " result_id = :ok where command = :command and state = :run and (id = :id or int1 = :sinkId)"
                    + " returning id", params().addValue("id", id).addValue("sinkId", sinkId), Integer.class);
            ended.forEach(playing::remove);
        } else if (!playing.containsKey(id)) {
            jdbc.update("update aam_maintenance set state = :run where id = :id", params().addValue("id", id));
            playing.put(id, now);
        } else if (now - playing.get(id) >= TONE_MILLIS) {
            jdbc.update("update aam_maintenance set state = :idle, result_type = :type, result_id = :ok where id = :id",
                    params().addValue("id", id));
            playing.remove(id);
        }
    }

    private static MapSqlParameterSource params() {
        return new MapSqlParameterSource("command", NetspkEAamCommand.TEST_TONE.getCode())
                .addValue("run", NetspkEAamCommandState.RUN.getCode())
                .addValue("idle", NetspkEAamCommandState.IDLE.getCode())
                .addValue("type", RESULT_TYPE_GENERAL)
                .addValue("ok", RESULT_OK);
    }
}
