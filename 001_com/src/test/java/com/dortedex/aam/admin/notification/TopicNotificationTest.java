/*
 * Checks the web client's topic notifications. Each test subscribes to a topic through the base
 * class, then makes a change, either through the web API or by writing rows with jdbc as the
 * engine would, and waits with awaitItem for the item keyed by an id, mac or other field. The
 * subscription is opened before the change it waits for, so that item cannot arrive before anyone
 * listens. Three tests capture console output and use a later, unrelated change as a marker: once
 * its item arrives, the earlier change has been handled, and the log must hold no
 * NullPointerException. The private helpers create zones, sources, SIP servers, schedulers, volume
 * controls and devices with unique names, so repeated runs do not collide.
 */
package com.dortedex.aam.admin.notification;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.dortedex.aam.admin.api.json.VolumeControlJson;
import com.dortedex.aam.admin.api.json.ZoneBriefJson;
import com.dortedex.aam.admin.service.VolumeControlService;
import com.fasterxml.jackson.databind.JsonNode;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.http.MediaType;

/**
 * Topics of the web client: after a change made as the web UI or the engine would
 * make it, the subscribed admin gets the notification item of the changed object. A change that
 * sends nothing must not fail in its producer either (the log shows no exception).
 */
class TopicNotificationTest extends TopicTestBase {

    /**
     * Used to create a volume control in-process, without going through HTTP.
     */
    @Autowired
    private VolumeControlService volumeControlService;

    /**
     * Fired directly by one test, so the test does not have to wait for the next minute boundary.
     */
    @Autowired
    private ClockNotificationProducer clockNotificationProducer;

    @Test
    void accessoryReportedByTheEngineIsPushed() throws Exception {
        // The device row is needed only as the owner of the accessory inserted below.
        int devId = device(unique().toUpperCase(), "button host");
        BlockingQueue<JsonNode> messages = subscribe("/topic/accessory");
        // The row is inserted directly, as the engine would, and returning id gives the key that
        // the items are matched on.
        int id = jdbc.queryForObject("insert into aam_dev_accessory (devid, endpointid, type, name) "
                + "values (?, 1, 1, 'button') returning id", Integer.class, devId);
        // A new accessory row gives an added item; the control row added next to the same
        // accessory gives an updated item with the same id.
        assertThat(awaitItem(messages, "id", id).path("action").asText()).isEqualTo("added");
        jdbc.update("insert into aam_dev_accessory_control (accessoryid, controlid, name) values (?, 1, 'press')", id);
        assertThat(awaitItem(messages, "id", id).path("action").asText()).isEqualTo("updated");
    }

    @Test
    void agendaItemsOfANewSchedulerArePushed() throws Exception {
        int zoneId = zone("CONTENT", "agenda " + unique());
        int sourceId = source("{\"name\":\"agenda " + unique() + "\",\"sourceType\":\"PLAYLIST\",\"category\":\"MUSIC\","
                + "\"playlist\":{\"shuffle\":false,\"repeat\":false,\"items\":[]}}");
        BlockingQueue<JsonNode> messages = subscribe("/topic/agenda");
        // The scheduler is created through the API and must answer 201; its id from the response
        // is the key for the agenda item.
        int schedulerId = data(call(post("/webapi/v1/schedulers").contentType(MediaType.APPLICATION_JSON)
                .content(dailyScheduler(zoneId, sourceId)), 201)).path("id").asInt();
        // The agenda item is matched by schedulerId and must carry an integer eventId in its data.
        assertThat(awaitItem(messages, "schedulerId", schedulerId).path("data").path("eventId").isInt()).isTrue();
    }

    @Test
    void clockIsPushedEveryMinute() throws Exception {
        BlockingQueue<JsonNode> messages = subscribe("/topic/clock");
        clockNotificationProducer.fireClockNotification(); // what the scheduler calls at second 0
        // poll returns null after 10 seconds, so a missing message fails the isNotNull check
        // instead of blocking the test.
        JsonNode message = messages.poll(10, TimeUnit.SECONDS);
        assertThat(message).isNotNull();
        assertThat(message.path("method").asText()).isEqualTo("update");
        assertThat(message.path("params").path("localDateTime").asText()).isNotEmpty();
    }

    @Test
    @ExtendWith(OutputCaptureExtension.class)
    void sourcesOfADeviceSinkFailNoContentZoneProducer(CapturedOutput output) throws Exception {
        // Creating the device also gives it one sink, which the insert below attaches the source
        // to.
        int devId = device(unique().toUpperCase(), "two-way " + unique());
        int sourceId = source("{\"name\":\"two-way " + unique() + "\",\"sourceType\":\"HW_ENDPOINT\",\"category\":\"PAGING\","
                + "\"hwEndpoint\":{\"hws\":[]}}");
        BlockingQueue<JsonNode> messages = subscribe("/topic/contentzone");
        // a source given a priority on a device sink, as two-way paging does
        jdbc.update("with p as (insert into aam_prop (objecttype, objectid) select 3, id from aam_dev_sink where devid = ? "
                + "returning id) insert into aam_prop_source (propid, sourceid, priority) select id, ?, 1 from p", devId, sourceId);
        // zone returns the new zone id, and that id is the key awaited on the same topic.
        awaitItem(messages, "id", zone("CONTENT", "after " + unique())); // the change before it is processed by then
        // The output is captured for the whole test, so a NullPointerException logged by any
        // producer in that window fails it.
        assertThat(output).doesNotContain("NullPointerException");
    }

    @Test
    @ExtendWith(OutputCaptureExtension.class)
    void schedulerOfADeletedZoneFailsNoContentZoneProducer(CapturedOutput output) throws Exception {
        int zoneId = zone("CONTENT", "gone " + unique());
        String playlist = "\"sourceType\":\"PLAYLIST\",\"category\":\"MUSIC\",\"playlist\":{\"shuffle\":false,\"repeat\":false,\"items\":[]}}";
        int first = source("{\"name\":\"gone " + unique() + "\"," + playlist);
        int second = source("{\"name\":\"gone " + unique() + "\"," + playlist);
        // Puts a second source object, with priorityGroup LOW, in place of the first "}]" of the
        // scheduler JSON, so the scheduler has two sources before its zone is deleted.
        createScheduler(dailyScheduler(zoneId, first).replaceFirst("}]", "},{\"sourceId\":" + second + ",\"priorityGroup\":\"LOW\"}]"));
        BlockingQueue<JsonNode> messages = subscribe("/topic/contentzone");
        // the scheduler's delete event is read after its zone's prop is gone
        call(delete("/webapi/v1/zones/" + zoneId), 204);
        // A new content zone serves as the marker, as in the device-sink test above.
        awaitItem(messages, "id", zone("CONTENT", "after " + unique()));
        assertThat(output).doesNotContain("NullPointerException");
    }

    @Test
    void newContentZoneIsPushed() throws Exception {
        BlockingQueue<JsonNode> messages = subscribe("/topic/contentzone");
        String name = "content " + unique();
        int zoneId = zone("CONTENT", name);
        // The item is matched by the new zone's id, and its data must carry the name that was
        // sent.
        assertThat(awaitItem(messages, "id", zoneId).path("data").path("name").asText()).isEqualTo(name);
    }

    @Test
    void dashboardHintsArePushedWhenAZoneIsMade() throws Exception {
        BlockingQueue<JsonNode> messages = subscribe("/topic/dashboardhints");
        zone("CONTENT", "hint " + unique());
        // The awaited item is the one whose noContentZoneCreated is false, which holds once the
        // content zone above exists; its action must be updated.
        assertThat(awaitItem(messages, "noContentZoneCreated", false).path("action").asText()).isEqualTo("updated");
    }

    @Test
    @ExtendWith(OutputCaptureExtension.class)
    void zoneSourceOfTheServerDeviceFailsNoDeviceProducer(CapturedOutput output) throws Exception {
        int zoneId = zone("CONTENT", "server source " + unique());
        // a source made through the API belongs to the server's own device, which has no MAC
        int sourceId = source("{\"name\":\"server " + unique() + "\",\"sourceType\":\"HW_ENDPOINT\",\"category\":\"MUSIC\","
                + "\"hwEndpoint\":{\"hws\":[]}}");
        BlockingQueue<JsonNode> messages = subscribe("/topic/devicedetail");
        // Assigning the server-device source to a content zone is the change under test.
        call(post("/webapi/v1/zones/" + zoneId + "/sources").contentType(MediaType.APPLICATION_JSON)
                .content("{\"sourceId\":" + sourceId + ",\"priorityGroup\":\"HIGH\"}"), 201);
        // The new device's MAC is the marker key: its detail item arriving means the assignment
        // above has been handled.
        String mac = unique().toUpperCase();
        device(mac, "after " + unique());
        awaitItem(messages, "mac", mac); // the change before it is processed by then
        assertThat(output).doesNotContain("NullPointerException");
    }

    @Test
    void discoveredAndAssignedDeviceIsPushed() throws Exception {
        BlockingQueue<JsonNode> messages = subscribe("/topic/devicedetail");
        String mac = unique().toUpperCase();
        String name = "detail " + unique();
        device(mac, name);
        // The device detail item is matched by MAC and must carry the name given to the managed
        // device.
        assertThat(awaitItem(messages, "mac", mac).path("data").path("name").asText()).isEqualTo(name);
    }

    @Test
    void testToneStateIsPushed() throws Exception {
        int devId = device(unique().toUpperCase(), "tone " + unique());
        // The device helper adds exactly one sink, so this query returns a single id.
        int sinkId = jdbc.queryForObject("select id from aam_dev_sink where devid = ?", Integer.class, devId);
        BlockingQueue<JsonNode> messages = subscribe("/topic/testtone");
        call(post("/webapi/v1/testTone").contentType(MediaType.APPLICATION_JSON)
                .content("{\"sinkId\":" + sinkId + ",\"play\":true}"), 201);
        // The test-tone item is keyed by sinkId and must report the device that owns that sink.
        assertThat(awaitItem(messages, "sinkId", sinkId).path("data").path("deviceId").asInt()).isEqualTo(devId);
    }

    @Test
    void netSourceIsPushedWhenTheEngineReportsItsStream() throws Exception {
        // The .invalid top-level domain is reserved and never resolves, so no real stream is
        // contacted.
        int id = source("{\"name\":\"radio " + unique() + "\",\"sourceType\":\"NET_SOURCE\",\"category\":\"MUSIC\","
                + "\"netSource\":{\"url\":\"http://radio.invalid/" + unique() + "\",\"buffer\":2000}}");
        BlockingQueue<JsonNode> messages = subscribe("/topic/medianetsource");
        // Simulates the engine reporting a stream: aam_dev_source maps the API source id to its
        // propid, which the entry row is keyed on, with a bitrate of 128000.
        jdbc.update("insert into media_net_source_entry (sourceid, bitrate) "
                + "select propid, 128000 from aam_dev_source where id = ?", id);
        // Once an entry row exists, the net source item must report played as true.
        assertThat(awaitItem(messages, "id", id).path("data").path("netSource").path("played").asBoolean()).isTrue();
    }

    @Test
    void newPhysicalZoneIsPushed() throws Exception {
        BlockingQueue<JsonNode> messages = subscribe("/topic/physicalzone");
        String name = "physical " + unique();
        int zoneId = zone("PHYSICAL", name);
        assertThat(awaitItem(messages, "id", zoneId).path("data").path("name").asText()).isEqualTo(name);
    }

    @Test
    void sipMicRecordedByTheEngineIsPushed() throws Exception {
        int server = sipServer();
        // A SIP user tied to the new server, inserted as the engine stores it; the random userinfo
        // keeps it unique.
        int sipUser = jdbc.queryForObject("insert into sip_stack_users (descr, type, port, userinfo) "
                + "values ('mic', 0, ?, ?) returning id", Integer.class, server, "mic" + unique());
        BlockingQueue<JsonNode> messages = subscribe("/topic/sipmic");
        String mac = unique().toUpperCase();
        // The device row references that SIP user; siteid takes the lowest existing site id, so at
        // least one site must exist.
        jdbc.update("insert into aam_dev (name, stringid, type, sipuserid, siteid) "
                + "values ('desk mic', ?, 9, ?, (select min(id) from aam_site))", mac, sipUser);
        assertThat(awaitItem(messages, "mac", mac).path("data").path("isSipMic").asBoolean()).isTrue();
    }

    @Test
    void newSipServerIsPushed() throws Exception {
        BlockingQueue<JsonNode> messages = subscribe("/topic/sipserver");
        String name = "sip" + unique();
        int id = data(call(post("/webapi/v1/sipServers").contentType(MediaType.APPLICATION_JSON)
                .content("{\"name\":\"" + name + "\",\"domain\":\"" + name + ".invalid\"}"), 201)).path("id").asInt();
        assertThat(awaitItem(messages, "id", id).path("data").path("name").asText()).isEqualTo(name);
    }

    @Test
    void removedSipServerIsPushed() throws Exception {
        BlockingQueue<JsonNode> messages = subscribe("/topic/sipserver");
        int id = sipServer();
        // The item for the creation is consumed first, so the next awaitItem for the same id
        // receives the removal.
        awaitItem(messages, "id", id);
        call(delete("/webapi/v1/sipServers/" + id), 204);
        assertThat(awaitItem(messages, "id", id).path("action").asText()).isEqualTo("removed");
    }

    @Test
    void trunkRegistrationStateIsPushed() throws Exception {
        // A trunk-type SIP user with registration enabled; its id is the key that the trunk item
        // carries.
        int trunkId = jdbc.queryForObject("insert into sip_stack_users (descr, type, port, userinfo, registration_enable) "
                + "values ('pbx', 1, ?, '500', true) returning id", Integer.class, sipServer());
        BlockingQueue<JsonNode> messages = subscribe("/topic/siptrunk");
        // The registration state row reuses the trunk's id, and its status text must come through
        // unchanged as regStatus.
        jdbc.update("insert into sip_stack_netitf_account_state (id, nodeid, reg_status) values (?, 1, '200 OK')", trunkId);
        assertThat(awaitItem(messages, "id", trunkId).path("data").path("regStatus").asText()).isEqualTo("200 OK");
    }

    @Test
    void newVolumeControlIsPushed() throws Exception {
        // The control is built before subscribing, so the zone creation it needs happens first.
        VolumeControlJson control = volumeControl("vc " + unique(), zone("PHYSICAL", "vc room " + unique()));
        BlockingQueue<JsonNode> messages = subscribe("/topic/volumecontrol");
        // The service returns the new id, which is then used as the awaited key.
        Integer id = volumeControlService.create(control);
        assertThat(awaitItem(messages, "id", id).path("data").path("name").asText()).isEqualTo(control.getName());
    }

    private int zone(String type, String name) throws Exception {
        // The type goes in as a query parameter, and the id comes from the 201 response's data.
        return data(call(post("/webapi/v1/zones").param("type", type).contentType(MediaType.APPLICATION_JSON)
                .content("{\"name\":\"" + name + "\"}"), 201)).path("id").asInt();
    }

    private int source(String body) throws Exception {
        return data(call(post("/webapi/v1/sources").contentType(MediaType.APPLICATION_JSON).content(body), 201)).path("id").asInt();
    }

    private int sipServer() throws Exception {
        String name = "sip" + unique();
        return data(call(post("/webapi/v1/sipServers").contentType(MediaType.APPLICATION_JSON)
                .content("{\"name\":\"" + name + "\",\"domain\":\"" + name + ".invalid\"}"), 201)).path("id").asInt();
    }

    /**
     * A music scheduler of the zone playing the source every day at noon, from today.
     */
    private String dailyScheduler(int zoneId, int sourceId) {
        // Repeats every single day at 12:00; the rest of the scheduler JSON comes from the base
        // class's scheduler helper.
        return scheduler(zoneId, "MUSIC", "agenda " + unique(), sourceId,
                "\"specificTimes\":[{\"startTime\":\"12:00\"}],\"repeatType\":\"DAY\",\"dailyRecurrencesType\":\"DAYS\","
                        + "\"dayEvery\":1");
    }

    /**
     * A music volume control over one zone, as the web UI saves it (hundredths of dB).
     */
    private static VolumeControlJson volumeControl(String name, int zoneId) {
        VolumeControlJson control = new VolumeControlJson();
        control.setName(name);
        ZoneBriefJson zone = new ZoneBriefJson();
        zone.setId(zoneId);
        control.setZones(List.of(zone));
        control.setContentTypes(List.of(NetspkEAamSourceCategory.MUSIC));
        // Hundredths of dB: the range is -20 dB to 0 dB, and both the current offset of -5 dB and
        // the default of -10 dB lie inside it.
        control.setMinOffset(-2000);
        control.setMaxOffset(0);
        control.setCurrentOffset(-500);
        control.setDefaultOffset(-1000);
        return control;
    }

    /**
     * A device as the engine leaves it after discovery and assignment, with one sink; gives its id.
     */
    private int device(String mac, String name) {
        // The discovered-device row is written first, with the same stringid as the managed device
        // below.
        jdbc.update("insert into aam_dis_dev (stringid, ipaddr, fwversion, productname, type, status) "
                + "values (?, '10.1.2.3', '1.2.3', 'C2005 test speaker', 2, 2)", mac);
        // The managed device takes the lowest site id, and returning id gives the id that the
        // method returns.
        int devId = jdbc.queryForObject("insert into aam_dev (stringid, name, siteid, type, status) "
                + "values (?, ?, (select min(id) from aam_site), 2, 2) returning id", Integer.class, mac, name);
        // Exactly one sink, named after the device; other tests look it up by devid.
        jdbc.update("insert into aam_dev_sink (devid, name) values (?, ?)", devId, name + " sink");
        return devId;
    }
}
