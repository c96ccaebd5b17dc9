/*
 * Tests the agenda service by calling the bean directly rather than through a request. A scheduler
 * is built with the base-class helpers, and the test waits for its expanded events before reading
 * tomorrow's agenda. It then issues start and stop commands and a source choice. Start and stop
 * each return the id of an aam_maintenance row, which the test polls with checkCommand until the
 * row is removed. The security context filled by signIn is cleared after every test.
 */
package com.dortedex.aam.admin.scheduler;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.dortedex.aam.admin.api.json.AgendaItemJson;
import com.dortedex.aam.admin.service.AgendaService;
import com.fasterxml.jackson.databind.JsonNode;

import cz.nn.common.spring.web.error.AxisErrorException;

import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.core.DefaultOAuth2AuthenticatedPrincipal;
import org.springframework.security.oauth2.core.OAuth2AccessToken;
import org.springframework.security.oauth2.server.resource.authentication.BearerTokenAuthentication;

/**
 * The agenda: public calls on the AgendaService bean, no route. Starting and stopping an
 * event is a command the engine answers; the caller polls it with checkCommand.
 */
class AgendaServiceTest extends SchedulerTestBase {

    @Autowired
    private AgendaService agendaService;

    @AfterEach
    void signOut() {
        // Clearing the context after each test keeps the admin authentication from signIn away
        // from later tests that run on the same thread.
        SecurityContextHolder.clearContext();
    }

    @Test
    void agendaListsADaysEventsStartsAndStopsThemAndChoosesTheSource() throws Exception {
        // The random suffix keeps the names of this run apart from rows that other tests and
        // earlier runs left in the shared database.
        String name = "Agenda " + unique();
        int zoneId = createZone("CONTENT", name + " zone");
        int firstSource = createSource(name + " first", "MUSIC");
        int secondSource = createSource(name + " second", "MUSIC");
        // The fragment gives two daily slots, 08:00–09:00 and 20:00–21:00. The replace appends a
        // second source entry after the LOW one, which makes the event a multi-source event that
        // accepts selectSource. The replace only works if the generated body contains that exact
        // text; otherwise the scheduler keeps a single source.
        String body = scheduler(zoneId, "MUSIC", name, firstSource, "\"specificTimes\":[{\"startTime\":\"08:00\","
                + "\"endTime\":\"09:00\"},{\"startTime\":\"20:00\",\"endTime\":\"21:00\"}],\"repeatType\":\"DAY\","
                + "\"dailyRecurrencesType\":\"DAYS\",\"dayEvery\":1")
                .replace("\"priorityGroup\":\"LOW\"}]", "\"priorityGroup\":\"LOW\"},{\"sourceId\":" + secondSource + "}]");
        int schedulerId = createScheduler(body);
        // Two events in a four-day window are enough to show that the engine has expanded the
        // scheduler. Tomorrow's pair is then read from the agenda itself.
        awaitEvents(zoneId, 2, 4);
        LocalDate tomorrow = LocalDate.now().plusDays(1);

        // Filtering by scheduler id drops agenda items of other tests. containsExactly then
        // requires exactly tomorrow's two slots, in start order.
        List<AgendaItemJson> items = agendaService.getAgendaData(tomorrow).stream()
                .filter(item -> item.getSchedulerId() == schedulerId).toList();
        assertThat(items).extracting(AgendaItemJson::getStartTime)
                .containsExactly(tomorrow.atTime(8, 0), tomorrow.atTime(20, 0));
        assertThat(items.get(0).getEndTime()).isEqualTo(tomorrow.atTime(9, 0));
        assertThat(items.get(0).getStatus().name()).isEqualTo("PLANNED");
        assertThat(items.get(0).getDestinations().get(0).getId()).isEqualTo(zoneId);
        // The 08:00 occurrence is the one that is started, stopped and given a source below.
        int eventId = items.get(0).getEventId();

        // startEvent stores the signed-in user's id in int3, so a bearer authentication has to be
        // in the context before the call.
        signIn("admin");
        Integer start = agendaService.startEvent(eventId);
        // The command row is expected to hold command 1, int1 0, the scheduler id in int2 and the
        // id of the admin login in int3.
        assertThat(jdbc.queryForMap("select command, int1, int2, int3 from aam_maintenance where id = ?", start))
                .containsEntry("command", 1).containsEntry("int1", 0).containsEntry("int2", schedulerId)
                .containsEntry("int3", jdbc.queryForObject("select id from sec_users where login = 'admin'", Integer.class));
        // awaitCommand returns only after checking that the row count is zero, so the checkCommand
        // below works on a command that is already removed.
        awaitCommand(start);
        // a command is gone once its result was read
        assertThatThrownBy(() -> agendaService.checkCommand(start)).isInstanceOf(AxisErrorException.class)
                .extracting(e -> ((AxisErrorException) e).getAxisErrorResponse().getError().getCode()).isEqualTo(500);
        // Stop returns a command id as well; waiting for it ensures the engine has finished the
        // stop before the source is chosen.
        awaitCommand(agendaService.stopEvent(eventId));

        // Choosing source 2 is stored as the selector of the property set that the scheduler's
        // extid points to, which the join below reads back.
        agendaService.selectSource(eventId, 2);
        assertThat(jdbc.queryForObject("select ps.selector from aam_prop_set ps join db_itf_schedulers s "
                + "on s.extid = ps.id where s.id = ?", Integer.class, schedulerId)).isEqualTo(2);
    }

    @Test
    void onlyAMultiSourceEventTakesASourceChoice() throws Exception {
        String name = "Gong " + unique();
        int zoneId = createZone("CONTENT", name + " zone");
        int sourceId = createSource(name, "ANNOUNCEMENT");
        // An announcement scheduler with one source and a daily 12:00 slot; choosing a source for
        // one of its events must be refused with 400.
        createScheduler(scheduler(zoneId, "ANNOUNCEMENT", name, sourceId,
                "\"specificTimes\":[{\"startTime\":\"12:00\"}],\"repeatType\":\"DAY\",\"dailyRecurrencesType\":\"DAYS\","
                        + "\"dayEvery\":1"));
        JsonNode events = awaitEvents(zoneId, 2, 2);

        assertThatThrownBy(() -> agendaService.selectSource(events.get(1).path("id").asInt(), 1))
                .isInstanceOf(AxisErrorException.class)
                .extracting(e -> ((AxisErrorException) e).getAxisErrorResponse().getError().getCode()).isEqualTo(400);
    }

    /**
     * checkCommand answers true while the engine runs the command (10 s at most).
     */
    private void awaitCommand(int commandId) throws InterruptedException {
        // The loop stops at the first false from checkCommand. After 50 tries it falls through,
        // and the count check below then reports the timeout.
        for (int attempt = 0; attempt < 50 && agendaService.checkCommand(commandId); attempt++) {
            Thread.sleep(200);
        }
        // Zero rows means the engine has removed the command, which is the same state in which
        // checkCommand answers with error 500.
        assertThat(jdbc.queryForObject("select count(*) from aam_maintenance where id = ?", Integer.class, commandId))
                .isZero();
    }

    /**
     * The security context of a signed-in web user, as the bearer-token filter leaves it.
     */
    private static void signIn(String username) {
        // The principal has the login as its name and its sub claim and has no authorities. The
        // token is valid for 60 seconds from now.
        DefaultOAuth2AuthenticatedPrincipal principal = new DefaultOAuth2AuthenticatedPrincipal(username,
                Map.of("sub", username), List.of());
        OAuth2AccessToken token = new OAuth2AccessToken(OAuth2AccessToken.TokenType.BEARER, "agenda-test",
                Instant.now(), Instant.now().plusSeconds(60));
        SecurityContextHolder.getContext().setAuthentication(new BearerTokenAuthentication(principal, token, List.of()));
    }
}
