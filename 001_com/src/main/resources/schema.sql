-- Database schema of the admin server. Applied at every start (spring.sql.init): every statement is idempotent.
-- Statements are separated by ';;' (spring.sql.init.separator) so that plpgsql bodies may hold ';'.

-- Names: tables and columns written in the code's SQL are used as written. Other names are inferred from
-- the model classes and their fields by snake_case (AamDevSource -> aam_dev_source, resultType -> result_type);
-- a table whose name the code does not write says so above its CREATE TABLE.

-- Sends a row change to the server's PgListener: {"T":table,"K":key,"E":1|2|4,"J":"<row as json text>"}.
-- TG_ARGV[0] names the key column (default id).
CREATE OR REPLACE FUNCTION nnf_notify_subscribe() RETURNS trigger AS $$
DECLARE
    r jsonb;
    e int;
BEGIN
    IF TG_OP = 'DELETE' THEN r := to_jsonb(OLD); e := 4;
    ELSIF TG_OP = 'UPDATE' THEN r := to_jsonb(NEW); e := 2;
    ELSE r := to_jsonb(NEW); e := 1;
    END IF;
    PERFORM pg_notify('subscribe', json_build_object('T', TG_TABLE_NAME,
        'K', (r ->> coalesce(TG_ARGV[0], 'id'))::bigint, 'E', e, 'J', r::text)::text);
    RETURN NULL;
END;
$$ LANGUAGE plpgsql;;
-- Zones, props, sites, global properties, sessions, devices, sinks, accessories, maintenance commands,
-- temporary markers and nodes. Enum codes used below: NetspkEAamPropType SITE 1, ZONE 2;
-- NetspkEAamZoneType PHYSICAL 0; NetspkEAamDefaultBool DEFAULT -1, FALSE 0, TRUE 1;
-- NetspkEAamStatus OFFLINE 0, UNMANAGED 1; NetspkEAamSourceCategory MUSIC 1 .. PAGING 4.

CREATE TABLE IF NOT EXISTS aam_site (
    id serial PRIMARY KEY,
    name varchar(255),
    enable3rdapi boolean NOT NULL DEFAULT false
);;

-- One row only (ServerExceptionCodes.ONE_RECORD_AAM_GLOBAL_PROP); uuid identifies the leader aam_dev.
-- Table name inferred from the model class AamGlobalProp (snake_case); the code names no such table.
CREATE TABLE IF NOT EXISTS aam_global_prop (
    id integer PRIMARY KEY DEFAULT 1,
    uuid uuid NOT NULL DEFAULT gen_random_uuid(),
    dnsadv integer NOT NULL DEFAULT 0,
    dnsinstance varchar(255),
    firstweekday integer NOT NULL DEFAULT 1,
    wsaccess integer,
    wshost varchar(255),
    wsport integer
);;

-- Props of zones (objecttype 2), sites (1) and device sinks (3).
CREATE TABLE IF NOT EXISTS aam_prop (
    id serial PRIMARY KEY,
    uuid uuid NOT NULL DEFAULT gen_random_uuid() UNIQUE,
    objecttype integer NOT NULL DEFAULT 0,
    objectid integer,
    enable integer NOT NULL DEFAULT -1,
    mute integer NOT NULL DEFAULT -1,
    muteenable boolean DEFAULT true,
    audioprofileid integer,
    mcastport integer,
    mcastttl integer,
    crypt integer NOT NULL DEFAULT 0
);;
CREATE INDEX IF NOT EXISTS aam_prop_object_idx ON aam_prop (objecttype, objectid);;

CREATE TABLE IF NOT EXISTS aam_category (
    id serial PRIMARY KEY,
    type integer NOT NULL UNIQUE
);;

-- Volumes in hundredths of dB; mute is a NetspkEAamDefaultBool code.
CREATE TABLE IF NOT EXISTS aam_prop_category (
    id serial PRIMARY KEY,
    uuid uuid NOT NULL DEFAULT gen_random_uuid() UNIQUE,
    propid integer NOT NULL,
    categoryid integer NOT NULL,
    volume integer,
    defvolume integer,
    minvolume integer,
    maxvolume integer,
    mute integer NOT NULL DEFAULT -1
);;
CREATE INDEX IF NOT EXISTS aam_prop_category_propid_idx ON aam_prop_category (propid);;

-- Filled by the audio engine.
CREATE TABLE IF NOT EXISTS aam_prop_category_stat (
    id serial PRIMARY KEY,
    propid integer,
    categoryid integer
);;

-- Filled by the audio engine, one row per playing prop (id = aam_prop.id); started = when the prop
-- began to play (AamZoneDao.getZoneStarted).
CREATE TABLE IF NOT EXISTS aam_prop_stat (
    id integer PRIMARY KEY,
    started timestamp
);;

CREATE TABLE IF NOT EXISTS aam_zone (
    id serial PRIMARY KEY,
    uuid uuid NOT NULL DEFAULT gen_random_uuid() UNIQUE,
    siteid integer,
    type integer NOT NULL,
    name varchar(255),
    apipriority integer,
    clientid varchar(255) UNIQUE
);;

-- zoneid = parent (or session/content zone), childid = bound zone.
CREATE TABLE IF NOT EXISTS aam_zone_bind (
    id serial PRIMARY KEY,
    zoneid integer NOT NULL,
    childid integer NOT NULL
);;
CREATE INDEX IF NOT EXISTS aam_zone_bind_zoneid_idx ON aam_zone_bind (zoneid);;
CREATE INDEX IF NOT EXISTS aam_zone_bind_childid_idx ON aam_zone_bind (childid);;

CREATE TABLE IF NOT EXISTS aam_zone_sink (
    id serial PRIMARY KEY,
    zoneid integer NOT NULL,
    sinkid integer NOT NULL
);;
CREATE INDEX IF NOT EXISTS aam_zone_sink_zoneid_idx ON aam_zone_sink (zoneid);;
CREATE INDEX IF NOT EXISTS aam_zone_sink_sinkid_idx ON aam_zone_sink (sinkid);;

CREATE TABLE IF NOT EXISTS aam_zone_accessory (
    id serial PRIMARY KEY,
    zoneid integer NOT NULL,
    accessoryid integer NOT NULL
);;

-- Playing sessions, written by the audio engine.
CREATE TABLE IF NOT EXISTS aam_session (
    id serial PRIMARY KEY,
    nodeid integer,
    sourceid integer,
    propid integer,
    ownertype integer,
    ownerid integer,
    status integer,
    result_type integer,
    result_id integer
);;

-- Table name inferred from the model class AamSessionQueue (snake_case); the code names no such table.
CREATE TABLE IF NOT EXISTS aam_session_queue (
    id serial PRIMARY KEY,
    lifetime integer
);;

CREATE TABLE IF NOT EXISTS aam_dev (
    id serial PRIMARY KEY,
    enable boolean NOT NULL DEFAULT true,
    leader boolean NOT NULL DEFAULT false,
    name varchar(255),
    siteid integer,
    status integer NOT NULL DEFAULT 0,
    stringid varchar(64),
    uuid uuid NOT NULL DEFAULT gen_random_uuid(),
    type integer NOT NULL DEFAULT 0,
    sipuserid integer
);;
CREATE INDEX IF NOT EXISTS aam_dev_stringid_idx ON aam_dev (stringid);;

-- Discovered devices, written by the audio engine.
CREATE TABLE IF NOT EXISTS aam_dis_dev (
    id serial PRIMARY KEY,
    stringid varchar(64),
    fwversion varchar(255),
    ipaddr varchar(255),
    productname varchar(255),
    type integer,
    status integer
);;
CREATE INDEX IF NOT EXISTS aam_dis_dev_stringid_idx ON aam_dis_dev (stringid);;

CREATE TABLE IF NOT EXISTS aam_dev_sink (
    id serial PRIMARY KEY,
    devid integer,
    name varchar(255),
    type integer NOT NULL DEFAULT 0,
    propid integer,
    outputgain integer NOT NULL DEFAULT 0,
    volume integer NOT NULL DEFAULT 0
);;
CREATE INDEX IF NOT EXISTS aam_dev_sink_devid_idx ON aam_dev_sink (devid);;

-- Sink statistics, written by the audio engine; the server resets counters.
CREATE TABLE IF NOT EXISTS aam_dev_sink_stat (
    sinkid integer PRIMARY KEY,
    sourceid integer,
    propid integer,
    updatetime timestamp,
    avrdelay integer,
    correction integer,
    gain integer,
    ipaddr varchar(255),
    latency integer,
    lost integer,
    mute boolean,
    nodeid integer,
    overrun integer,
    resync integer,
    rx integer,
    underrun integer,
    stream_type integer
);;

CREATE TABLE IF NOT EXISTS aam_dev_accessory (
    id serial PRIMARY KEY,
    devid integer,
    endpointid integer,
    type integer,
    name varchar(255),
    enable boolean NOT NULL DEFAULT true
);;

CREATE TABLE IF NOT EXISTS aam_dev_accessory_control (
    id serial PRIMARY KEY,
    accessoryid integer,
    controlid integer,
    type integer,
    targettype integer,
    targetid integer,
    name varchar(255),
    enable boolean DEFAULT true
);;
CREATE INDEX IF NOT EXISTS aam_dev_accessory_control_accessoryid_idx ON aam_dev_accessory_control (accessoryid);;

-- Accessory state, written by the audio engine (id = accessoryid = aam_dev_accessory.id).
CREATE TABLE IF NOT EXISTS aam_dev_accessory_stat (
    id integer PRIMARY KEY,
    accessoryid integer,
    state integer
);;

-- Commands for the audio engine. A new command is RUN until the engine sets it IDLE with a result
-- (result_type GENERAL 0, result_id OK 0 on success; UNKNOWN 1 until then).
CREATE TABLE IF NOT EXISTS aam_maintenance (
    id serial PRIMARY KEY,
    command integer NOT NULL,
    state integer NOT NULL DEFAULT 0,
    remove boolean NOT NULL DEFAULT false,
    int1 integer,
    int2 integer,
    int3 integer,
    result_type integer NOT NULL DEFAULT 0,
    result_id integer NOT NULL DEFAULT 1
);;

-- Objects made for a single use; the audio engine removes them after use.
-- Table name inferred from the model class AamTemporary (snake_case); the code names no such table.
CREATE TABLE IF NOT EXISTS aam_temporary (
    id serial PRIMARY KEY,
    type integer,
    objectid integer,
    siteid integer,
    userid integer,
    nodeid integer
);;

-- Table name inferred from the model class DbItfInstances (snake_case); the code names no such table.
CREATE TABLE IF NOT EXISTS db_itf_instances (
    id serial PRIMARY KEY,
    name varchar(255)
);;

-- Nodes now running (id = db_itf_instances.id).
CREATE TABLE IF NOT EXISTS db_itf_active_instances (
    id integer PRIMARY KEY
);;

-- One row per MAC known from discovery or from aam_dev (AamDisDevDao.getDevice). id is the aam_dev
-- id, or the negated discovery id for a device that is not assigned (status UNMANAGED).
CREATE OR REPLACE VIEW aam_dev_all AS
SELECT coalesce(dd.stringid, d.stringid) AS stringid,
       coalesce(d.id, -dd.id) AS id,
       NULL::varchar(255) AS description,
       dd.fwversion,
       dd.ipaddr,
       d.name,
       dd.productname,
       coalesce(dd.type, d.type) AS type,
       CASE WHEN d.id IS NULL THEN 1 ELSE coalesce(dd.status, d.status, 0) END AS status
FROM aam_dis_dev dd
FULL OUTER JOIN aam_dev d ON d.stringid = dd.stringid
WHERE coalesce(dd.stringid, d.stringid) IS NOT NULL;;

-- The default device: the server's own (leader) device, whose RTP sinks are output streams. -1 when
-- there is none.
CREATE OR REPLACE FUNCTION nnf_aam_get_default_dev_id() RETURNS integer AS $$
BEGIN
    RETURN coalesce((SELECT d.id FROM aam_dev d JOIN aam_global_prop g ON g.uuid = d.uuid
                     ORDER BY d.id LIMIT 1), -1);
END;
$$ LANGUAGE plpgsql STABLE;;

-- Sinks of the zone: its own and those of every zone bound under it, recursively.
CREATE OR REPLACE FUNCTION nnf_aam_get_zone_sink_q1(p_zoneid integer) RETURNS TABLE(sinkid integer) AS $$
BEGIN
    RETURN QUERY
    WITH RECURSIVE zones(id) AS (
        SELECT p_zoneid
        UNION
        SELECT zb.childid FROM aam_zone_bind zb JOIN zones ON zb.zoneid = zones.id
    )
    SELECT DISTINCT zs.sinkid FROM aam_zone_sink zs JOIN zones ON zs.zoneid = zones.id;
END;
$$ LANGUAGE plpgsql STABLE;;

-- Zones other than physical ones that contain the sink, directly or through bound zones.
CREATE OR REPLACE FUNCTION nnf_aam_get_sink_content_zone_q1(p_sinkid integer) RETURNS SETOF integer AS $$
BEGIN
    RETURN QUERY
    WITH RECURSIVE zones(id) AS (
        SELECT zs.zoneid FROM aam_zone_sink zs WHERE zs.sinkid = p_sinkid
        UNION
        SELECT zb.zoneid FROM aam_zone_bind zb JOIN zones ON zb.childid = zones.id
    )
    SELECT z.id FROM aam_zone z JOIN zones ON z.id = zones.id WHERE z.type <> 0 ORDER BY z.id;
END;
$$ LANGUAGE plpgsql STABLE;;

-- Zones a session (source playing into a prop) plays into: the zone owning the prop, and the zones
-- whose prop has the source linked (aam_prop_source) when the prop is not a zone prop.
CREATE OR REPLACE FUNCTION nnf_aam_get_source_zone_q1(p_sourceid integer, p_propid integer) RETURNS SETOF integer AS $$
BEGIN
    RETURN QUERY
    SELECT ap.objectid FROM aam_prop ap WHERE ap.id = p_propid AND ap.objecttype = 2
    UNION
    SELECT ap.objectid FROM aam_prop_source aps JOIN aam_prop ap ON ap.id = aps.propid
    WHERE aps.sourceid = p_sourceid AND ap.objecttype = 2
      AND NOT EXISTS (SELECT 1 FROM aam_prop own WHERE own.id = p_propid AND own.objecttype = 2);
END;
$$ LANGUAGE plpgsql STABLE;;

CREATE OR REPLACE TRIGGER aam_site_notify AFTER INSERT OR UPDATE OR DELETE ON aam_site FOR EACH ROW EXECUTE FUNCTION nnf_notify_subscribe();;
CREATE OR REPLACE TRIGGER aam_prop_notify AFTER INSERT OR UPDATE OR DELETE ON aam_prop FOR EACH ROW EXECUTE FUNCTION nnf_notify_subscribe();;
CREATE OR REPLACE TRIGGER aam_prop_category_notify AFTER INSERT OR UPDATE OR DELETE ON aam_prop_category FOR EACH ROW EXECUTE FUNCTION nnf_notify_subscribe();;
CREATE OR REPLACE TRIGGER aam_prop_category_stat_notify AFTER INSERT OR UPDATE OR DELETE ON aam_prop_category_stat FOR EACH ROW EXECUTE FUNCTION nnf_notify_subscribe();;
CREATE OR REPLACE TRIGGER aam_prop_stat_notify AFTER INSERT OR UPDATE OR DELETE ON aam_prop_stat FOR EACH ROW EXECUTE FUNCTION nnf_notify_subscribe();;
CREATE OR REPLACE TRIGGER aam_zone_notify AFTER INSERT OR UPDATE OR DELETE ON aam_zone FOR EACH ROW EXECUTE FUNCTION nnf_notify_subscribe();;
CREATE OR REPLACE TRIGGER aam_zone_bind_notify AFTER INSERT OR UPDATE OR DELETE ON aam_zone_bind FOR EACH ROW EXECUTE FUNCTION nnf_notify_subscribe();;
CREATE OR REPLACE TRIGGER aam_zone_sink_notify AFTER INSERT OR UPDATE OR DELETE ON aam_zone_sink FOR EACH ROW EXECUTE FUNCTION nnf_notify_subscribe();;
CREATE OR REPLACE TRIGGER aam_zone_accessory_notify AFTER INSERT OR UPDATE OR DELETE ON aam_zone_accessory FOR EACH ROW EXECUTE FUNCTION nnf_notify_subscribe();;
CREATE OR REPLACE TRIGGER aam_session_notify AFTER INSERT OR UPDATE OR DELETE ON aam_session FOR EACH ROW EXECUTE FUNCTION nnf_notify_subscribe();;
CREATE OR REPLACE TRIGGER aam_dev_notify AFTER INSERT OR UPDATE OR DELETE ON aam_dev FOR EACH ROW EXECUTE FUNCTION nnf_notify_subscribe();;
CREATE OR REPLACE TRIGGER aam_dis_dev_notify AFTER INSERT OR UPDATE OR DELETE ON aam_dis_dev FOR EACH ROW EXECUTE FUNCTION nnf_notify_subscribe();;
CREATE OR REPLACE TRIGGER aam_dev_sink_notify AFTER INSERT OR UPDATE OR DELETE ON aam_dev_sink FOR EACH ROW EXECUTE FUNCTION nnf_notify_subscribe();;
CREATE OR REPLACE TRIGGER aam_dev_sink_stat_notify AFTER INSERT OR UPDATE OR DELETE ON aam_dev_sink_stat FOR EACH ROW EXECUTE FUNCTION nnf_notify_subscribe('sinkid');;
CREATE OR REPLACE TRIGGER aam_dev_accessory_notify AFTER INSERT OR UPDATE OR DELETE ON aam_dev_accessory FOR EACH ROW EXECUTE FUNCTION nnf_notify_subscribe();;
CREATE OR REPLACE TRIGGER aam_dev_accessory_control_notify AFTER INSERT OR UPDATE OR DELETE ON aam_dev_accessory_control FOR EACH ROW EXECUTE FUNCTION nnf_notify_subscribe();;
CREATE OR REPLACE TRIGGER aam_dev_accessory_stat_notify AFTER INSERT OR UPDATE OR DELETE ON aam_dev_accessory_stat FOR EACH ROW EXECUTE FUNCTION nnf_notify_subscribe();;
CREATE OR REPLACE TRIGGER aam_maintenance_notify AFTER INSERT OR UPDATE OR DELETE ON aam_maintenance FOR EACH ROW EXECUTE FUNCTION nnf_notify_subscribe();;

-- Seed rows. Each insert runs only when its row is missing.
INSERT INTO aam_global_prop (id) VALUES (1) ON CONFLICT DO NOTHING;;

-- The private leader site.
INSERT INTO aam_site (name, enable3rdapi)
SELECT 'Site', false WHERE NOT EXISTS (SELECT 1 FROM aam_site);;

-- The private leader device (leader, uuid = aam_global_prop.uuid), on the first site.
INSERT INTO aam_dev (enable, leader, name, siteid, uuid)
SELECT true, true, 'Server', (SELECT min(s.id) FROM aam_site s), g.uuid
FROM aam_global_prop g
WHERE NOT EXISTS (SELECT 1 FROM aam_dev d WHERE d.uuid = g.uuid);;

-- One category per NetspkEAamSourceCategory except ANY (documented "should not be used").
INSERT INTO aam_category (type) VALUES (1), (2), (3), (4) ON CONFLICT (type) DO NOTHING;;

-- The SITE prop of every site, enabled and not muted, and its category volumes (0 dB, not muted).
INSERT INTO aam_prop (objecttype, objectid, enable, mute, muteenable, crypt)
SELECT 1, s.id, 1, 0, true, 0 FROM aam_site s
WHERE NOT EXISTS (SELECT 1 FROM aam_prop p WHERE p.objecttype = 1 AND p.objectid = s.id);;

INSERT INTO aam_prop_category (propid, categoryid, volume, defvolume, mute)
SELECT p.id, c.id, 0, 0, 0 FROM aam_prop p CROSS JOIN aam_category c
WHERE p.objecttype = 1
  AND NOT EXISTS (SELECT 1 FROM aam_prop_category pc WHERE pc.propid = p.id AND pc.categoryid = c.id);;

-- The root zone: the physical zone without a parent, on the leader site, with its ZONE prop
-- (enabled, not muted) and one prop category per category, as every physical zone has.
INSERT INTO aam_zone (siteid, type, name)
SELECT (SELECT min(s.id) FROM aam_site s), 0, 'Root'
WHERE NOT EXISTS (SELECT 1 FROM aam_zone z WHERE z.type = 0);;

INSERT INTO aam_prop (objecttype, objectid, enable, mute, muteenable)
SELECT 2, z.id, 1, 0, true FROM aam_zone z
WHERE z.type = 0
  AND NOT EXISTS (SELECT 1 FROM aam_zone_bind zb JOIN aam_zone p ON p.id = zb.zoneid WHERE zb.childid = z.id AND p.type = 0)
  AND NOT EXISTS (SELECT 1 FROM aam_prop ap WHERE ap.objecttype = 2 AND ap.objectid = z.id);;

INSERT INTO aam_prop_category (propid, categoryid, mute)
SELECT ap.id, c.id, -1 FROM aam_prop ap JOIN aam_zone z ON ap.objecttype = 2 AND ap.objectid = z.id
CROSS JOIN aam_category c
WHERE z.type = 0
  AND NOT EXISTS (SELECT 1 FROM aam_zone_bind zb JOIN aam_zone p ON p.id = zb.zoneid WHERE zb.childid = z.id AND p.type = 0)
  AND NOT EXISTS (SELECT 1 FROM aam_prop_category pc WHERE pc.propid = ap.id);;

-- The default session queue (lifetime in seconds).
INSERT INTO aam_session_queue (lifetime)
SELECT 60 WHERE NOT EXISTS (SELECT 1 FROM aam_session_queue);;

-- This node, running.
INSERT INTO db_itf_instances (name)
SELECT 'localhost' WHERE NOT EXISTS (SELECT 1 FROM db_itf_instances);;

INSERT INTO db_itf_active_instances (id)
SELECT min(i.id) FROM db_itf_instances i
HAVING NOT EXISTS (SELECT 1 FROM db_itf_active_instances);;
-- Sources, prop sources and prop sets, RTP sources, web endpoints, text sources, audio profiles, the
-- library and playlists, schedulers with their calendars, times, events and colours, net sources and
-- hardware endpoints. Enum codes used below: NetspkEAamSourceCategory MUSIC 1, ANNOUNCEMENT 3;
-- NetspkEAamDefaultBool DEFAULT -1; NetEAddrRangeType PORT 0.

-- propid points into another table for each type: aam_rtp_source (RTP), media_net_source (NET_SOURCE),
-- aam_playlist (PLAYLIST, PLAYFILE, PLAYSESSION, PLAYONESHOT), cct_users (PAGING, PAGING_2WAY),
-- aam_dev_source_input (INPUT), aam_web_endpoint (WEB). A device takes its sources with it.
CREATE TABLE IF NOT EXISTS aam_dev_source (
    id serial PRIMARY KEY,
    devid integer REFERENCES aam_dev (id) ON DELETE CASCADE,
    name varchar(255),
    type integer NOT NULL DEFAULT 0,
    propid integer,
    categoryid integer,
    monitorid integer,
    enable boolean NOT NULL DEFAULT true,
    volume integer DEFAULT 0,
    audioprofileid integer,
    textenable integer NOT NULL DEFAULT -1,
    textprofileid integer,
    textsourceid integer,
    share boolean NOT NULL DEFAULT false
);;
CREATE INDEX IF NOT EXISTS aam_dev_source_devid_idx ON aam_dev_source (devid);;
CREATE INDEX IF NOT EXISTS aam_dev_source_propid_idx ON aam_dev_source (propid);;
-- An update without gainOffset writes a null volume.
ALTER TABLE aam_dev_source ALTER COLUMN volume DROP NOT NULL;;

CREATE TABLE IF NOT EXISTS aam_dev_source_input (
    id serial PRIMARY KEY,
    type integer,
    gain integer,
    micpower boolean,
    bridge boolean NOT NULL DEFAULT false,
    mode integer,
    echocanceler boolean
);;

-- A source linked to a prop (zone, site or device sink) with a priority; enable and mute are
-- NetspkEAamDefaultBool codes.
CREATE TABLE IF NOT EXISTS aam_prop_source (
    id serial PRIMARY KEY,
    uuid uuid NOT NULL DEFAULT gen_random_uuid() UNIQUE,
    propid integer,
    sourceid integer,
    priority integer,
    enable integer NOT NULL DEFAULT -1,
    mute integer NOT NULL DEFAULT -1,
    volume integer
);;
CREATE INDEX IF NOT EXISTS aam_prop_source_propid_idx ON aam_prop_source (propid);;
CREATE INDEX IF NOT EXISTS aam_prop_source_sourceid_idx ON aam_prop_source (sourceid);;

-- A set of prop sources played by one scheduler; selector is the 1-based chosen source, 0 none.
CREATE TABLE IF NOT EXISTS aam_prop_set (
    id serial PRIMARY KEY,
    propid integer,
    selector integer NOT NULL DEFAULT 0,
    enable boolean NOT NULL DEFAULT true
);;

CREATE TABLE IF NOT EXISTS aam_prop_set_source (
    id serial PRIMARY KEY,
    propsetid integer REFERENCES aam_prop_set (id) ON DELETE CASCADE,
    propsourceid integer REFERENCES aam_prop_source (id) ON DELETE CASCADE,
    sequence integer NOT NULL DEFAULT 0
);;
CREATE INDEX IF NOT EXISTS aam_prop_set_source_propsetid_idx ON aam_prop_set_source (propsetid);;

-- port -1 asks for a free port from the PORT range (trigger below). cryptosuite is an SdpECryptoSuite
-- code, 0 none.
CREATE TABLE IF NOT EXISTS aam_rtp_source (
    id serial PRIMARY KEY,
    dropouttime integer,
    mcastgroup varchar(255),
    originaddr varchar(255),
    originport integer,
    port integer,
    usemcastgroup boolean NOT NULL DEFAULT false,
    checkorigin boolean NOT NULL DEFAULT false,
    ad boolean NOT NULL DEFAULT false,
    holduptime integer,
    encryption boolean NOT NULL DEFAULT false,
    cryptosuite integer NOT NULL DEFAULT 0,
    masterkey bytea
);;

CREATE TABLE IF NOT EXISTS aam_rtp_source_pt (
    id serial PRIMARY KEY,
    sourceid integer REFERENCES aam_rtp_source (id) ON DELETE CASCADE,
    payloadtype integer,
    audioprop_codec integer,
    audioprop_channellayout integer,
    audioprop_samplerate integer,
    audioprop_sampleformat integer,
    audioprop_bitrate integer
);;
CREATE INDEX IF NOT EXISTS aam_rtp_source_pt_sourceid_idx ON aam_rtp_source_pt (sourceid);;

-- Gives an RTP source stored with port -1 the lowest port of the PORT range that no RTP source, SIP
-- server (UDP) or port RTP interface uses. A full range fails the insert.
CREATE OR REPLACE FUNCTION nnf_aam_rtp_source_port() RETURNS trigger AS $$
DECLARE
    p integer;
BEGIN
    IF NEW.port = -1 THEN
        SELECT min(c.port) INTO p
        FROM net_addr_range r
        CROSS JOIN LATERAL generate_series(trim(r.base)::integer, trim(r.base)::integer + r.size - 1) AS c(port)
        WHERE r.type = 0
          AND NOT EXISTS (SELECT 1 FROM aam_rtp_source s WHERE s.port = c.port)
          AND NOT EXISTS (SELECT 1 FROM sip_stack_cfg g WHERE g.udp_port = c.port)
          AND NOT EXISTS (SELECT 1 FROM media_rtp_interface i WHERE c.port BETWEEN i.udpfrom AND i.udpto);
        IF p IS NULL THEN
            RAISE EXCEPTION 'Failed to allocate new port from range';
        END IF;
        NEW.port := p;
    END IF;
    RETURN NEW;
END;
$$ LANGUAGE plpgsql;;
CREATE OR REPLACE TRIGGER aam_rtp_source_port BEFORE INSERT ON aam_rtp_source FOR EACH ROW EXECUTE FUNCTION nnf_aam_rtp_source_port();;

-- audioprop_codec is a MediaEAudioCoding code.
-- Table name inferred from the model class AamWebEndpoint (snake_case); the code names no such table.
CREATE TABLE IF NOT EXISTS aam_web_endpoint (
    id serial PRIMARY KEY,
    audioprop_codec integer,
    holduptime integer
);;

-- Custom text shown on displays while a source plays.
-- Table name inferred from the model class AamTextSource (snake_case); the code names no such table.
CREATE TABLE IF NOT EXISTS aam_text_source (
    id serial PRIMARY KEY,
    text text
);;

-- pcm marks profiles that stream uncompressed audio (filtered out by getProfiles(nonPcm)).
-- Table name inferred from the model class AamAudioProfile (snake_case); the code names no such table.
CREATE TABLE IF NOT EXISTS aam_audio_profile (
    id serial PRIMARY KEY,
    name varchar(255) NOT NULL,
    pcm boolean NOT NULL DEFAULT false
);;

-- One library per category; rootpath is a folder on this machine.
-- Table name inferred from the model class AamLibrary (snake_case); the code names no such table.
CREATE TABLE IF NOT EXISTS aam_library (
    id serial PRIMARY KEY,
    name varchar(255),
    category integer UNIQUE,
    rootpath varchar(1024),
    syncdel boolean NOT NULL DEFAULT false
);;

-- path is relative to the library's rootpath; duration (ms) and the tags are filled by the audio
-- engine; result_type/result_id tell whether the file is usable (GENERAL 0 / OK 0).
CREATE TABLE IF NOT EXISTS aam_library_item (
    id serial PRIMARY KEY,
    libraryid integer,
    path varchar(1024),
    url boolean NOT NULL DEFAULT false,
    duration integer NOT NULL DEFAULT 0,
    album varchar(255),
    title varchar(255),
    artist varchar(255),
    result_type integer NOT NULL DEFAULT 0,
    result_id integer NOT NULL DEFAULT 0
);;
CREATE INDEX IF NOT EXISTS aam_library_item_path_idx ON aam_library_item (libraryid, path);;

-- repeatcount -1 repeats forever.
CREATE TABLE IF NOT EXISTS aam_playlist (
    id serial PRIMARY KEY,
    repeatcount integer NOT NULL DEFAULT 1,
    shuffle boolean NOT NULL DEFAULT false
);;

-- A deleted playlist or library file takes its playlist items with it.
-- Table name inferred from the model class AamPlaylistItem (snake_case); the code names no such table.
CREATE TABLE IF NOT EXISTS aam_playlist_item (
    id serial PRIMARY KEY,
    playlistid integer REFERENCES aam_playlist (id) ON DELETE CASCADE,
    fileid integer REFERENCES aam_library_item (id) ON DELETE CASCADE,
    sequence integer NOT NULL DEFAULT 1
);;
CREATE INDEX IF NOT EXISTS aam_playlist_item_playlistid_idx ON aam_playlist_item (playlistid);;
CREATE INDEX IF NOT EXISTS aam_playlist_item_fileid_idx ON aam_playlist_item (fileid);;

-- Colours are 0xRRGGBB.
-- Table name inferred from the model class AamColour (snake_case); the code names no such table.
CREATE TABLE IF NOT EXISTS aam_colour (
    id serial PRIMARY KEY,
    rgb integer NOT NULL
);;

-- objectid is a scheduler id (type SCHEDULER 0) or a calendar entry id (type CALENDAR 1).
-- Table name inferred from the model class AamColourMap (snake_case); the code names no such table.
CREATE TABLE IF NOT EXISTS aam_colour_map (
    id serial PRIMARY KEY,
    type integer NOT NULL,
    objectid integer NOT NULL,
    objecttype integer,
    colourid integer
);;
CREATE INDEX IF NOT EXISTS aam_colour_map_object_idx ON aam_colour_map (type, objectid);;

-- Opening hours of a prop (schedulers can start relative to them).
-- Table name inferred from the model class DbItfOpeningHours (snake_case); the code names no such table.
CREATE TABLE IF NOT EXISTS db_itf_opening_hours (
    id serial PRIMARY KEY,
    propid integer
);;

-- extid is an aam_prop_source id (type AAM_PROP_SOURCE 983041) or an aam_prop_set id (AAM_PROP_SET
-- 983042). Day masks are sums of DbitfESchedulerDay bits. started is set by the audio engine.
CREATE TABLE IF NOT EXISTS db_itf_schedulers (
    id serial PRIMARY KEY,
    name varchar(255),
    type integer,
    extid integer,
    startdate timestamp,
    enddate timestamp,
    endtype integer,
    endoccurencies integer,
    repeattype integer NOT NULL DEFAULT 0,
    dayilyrecure integer,
    weeklyrecure integer,
    weeklydaymask integer,
    monthlyrecure integer,
    monthlydayinmonth integer,
    monthlyweekinmonth integer,
    monthlydaymask integer,
    yearlyrecure integer,
    yearlydayofmonth integer,
    yearlymonth integer,
    yearlyweekinmonth integer,
    yearlydaymask integer,
    openinghoursid integer,
    started boolean NOT NULL DEFAULT false
);;
CREATE INDEX IF NOT EXISTS db_itf_schedulers_extid_idx ON db_itf_schedulers (type, extid);;

-- Times of day of a scheduler (DbitfESchedulerTimeSched types); length in minutes.
-- Table name inferred from the model class DbItfSchedulerTimes (snake_case); the code names no such table.
CREATE TABLE IF NOT EXISTS db_itf_scheduler_times (
    id serial PRIMARY KEY,
    schedulerid integer REFERENCES db_itf_schedulers (id) ON DELETE CASCADE,
    timehourstart integer,
    timeminstart integer,
    length integer,
    relativestartoffset integer,
    relativeendoffset integer,
    timeschedstarttype integer,
    timeschedendtype integer
);;
CREATE INDEX IF NOT EXISTS db_itf_scheduler_times_schedulerid_idx ON db_itf_scheduler_times (schedulerid);;

-- Occurrences of schedulers, expanded by the audio engine; the server marks single ones deleted or
-- adds edited copies (exception). length in minutes, 1440 a whole day. A deleted scheduler takes its
-- occurrences with it.
CREATE TABLE IF NOT EXISTS db_itf_scheduler_calendar (
    id serial PRIMARY KEY,
    length integer,
    schedulerid integer REFERENCES db_itf_schedulers (id) ON DELETE CASCADE,
    starttime timestamp,
    timeid integer,
    name varchar(255),
    deleted boolean NOT NULL DEFAULT false,
    exception boolean NOT NULL DEFAULT false
);;
CREATE INDEX IF NOT EXISTS db_itf_scheduler_calendar_schedulerid_idx ON db_itf_scheduler_calendar (schedulerid);;
CREATE INDEX IF NOT EXISTS db_itf_scheduler_calendar_starttime_idx ON db_itf_scheduler_calendar (starttime);;

-- The session settings of a scheduler; id is the scheduler id. step is advanced by the audio engine
-- (-1 new); mode is a NetspkEAamSchedMode code; objecttype/objectid repeat the scheduler's type/extid.
-- Table name inferred from the model class AamSchedEvent (snake_case); the code names no such table.
CREATE TABLE IF NOT EXISTS aam_sched_event (
    id integer PRIMARY KEY REFERENCES db_itf_schedulers (id) ON DELETE CASCADE,
    step integer NOT NULL DEFAULT -1,
    mode integer,
    objecttype integer,
    objectid integer,
    queueid integer
);;

-- Internet radio streams; prefquality is a MediaENetSourceQuality code.
CREATE TABLE IF NOT EXISTS media_net_source (
    id serial PRIMARY KEY,
    url varchar(2048),
    delay integer,
    prefquality integer
);;

-- What the audio engine received from a net source while playing it.
CREATE TABLE IF NOT EXISTS media_net_source_entry (
    id serial PRIMARY KEY,
    sourceid integer,
    bitrate integer
);;
CREATE INDEX IF NOT EXISTS media_net_source_entry_sourceid_idx ON media_net_source_entry (sourceid);;

-- Hardware audio endpoints of the nodes, reported by the audio engine.
-- Table name inferred from the model class MediaHwEndpoint (snake_case); the code names no such table.
CREATE TABLE IF NOT EXISTS media_hw_endpoint (
    id serial PRIMARY KEY,
    name varchar(255),
    nodeid integer
);;

-- objectid is an aam_dev_source id when objecttype is MediaEHwEndpointBindType AAM_DEV_SOURCE.
-- Table name inferred from the model class MediaHwEndpointBind (snake_case); the code names no such table.
CREATE TABLE IF NOT EXISTS media_hw_endpoint_bind (
    id serial PRIMARY KEY,
    endpointid integer,
    nodeid integer,
    objectid integer,
    objecttype integer
);;

CREATE OR REPLACE TRIGGER aam_dev_source_notify AFTER INSERT OR UPDATE OR DELETE ON aam_dev_source FOR EACH ROW EXECUTE FUNCTION nnf_notify_subscribe();;
CREATE OR REPLACE TRIGGER aam_prop_source_notify AFTER INSERT OR UPDATE OR DELETE ON aam_prop_source FOR EACH ROW EXECUTE FUNCTION nnf_notify_subscribe();;
CREATE OR REPLACE TRIGGER aam_prop_set_notify AFTER INSERT OR UPDATE OR DELETE ON aam_prop_set FOR EACH ROW EXECUTE FUNCTION nnf_notify_subscribe();;
CREATE OR REPLACE TRIGGER aam_library_item_notify AFTER INSERT OR UPDATE OR DELETE ON aam_library_item FOR EACH ROW EXECUTE FUNCTION nnf_notify_subscribe();;
CREATE OR REPLACE TRIGGER db_itf_schedulers_notify AFTER INSERT OR UPDATE OR DELETE ON db_itf_schedulers FOR EACH ROW EXECUTE FUNCTION nnf_notify_subscribe();;
CREATE OR REPLACE TRIGGER db_itf_scheduler_calendar_notify AFTER INSERT OR UPDATE OR DELETE ON db_itf_scheduler_calendar FOR EACH ROW EXECUTE FUNCTION nnf_notify_subscribe();;
CREATE OR REPLACE TRIGGER media_net_source_notify AFTER INSERT OR UPDATE OR DELETE ON media_net_source FOR EACH ROW EXECUTE FUNCTION nnf_notify_subscribe();;
CREATE OR REPLACE TRIGGER media_net_source_entry_notify AFTER INSERT OR UPDATE OR DELETE ON media_net_source_entry FOR EACH ROW EXECUTE FUNCTION nnf_notify_subscribe();;

-- A deleted source (SourceServiceImpl.deleteSource, the library watcher) takes its prop sources with it, and a
-- deleted prop source its schedulers (AAM_PROP_SOURCE 983041) and those of the prop sets (AAM_PROP_SET 983042)
-- left without a source.
CREATE OR REPLACE FUNCTION nnf_aam_prop_source_delete_schedulers() RETURNS trigger AS $$
BEGIN
    DELETE FROM db_itf_schedulers WHERE type = 983041 AND extid = OLD.id;
    DELETE FROM db_itf_schedulers s WHERE s.type = 983042
        AND s.extid IN (SELECT propsetid FROM aam_prop_set_source WHERE propsourceid = OLD.id)
        AND NOT EXISTS (SELECT 1 FROM aam_prop_set_source x WHERE x.propsetid = s.extid AND x.propsourceid <> OLD.id);
    RETURN OLD;
END;
$$ LANGUAGE plpgsql;;

CREATE OR REPLACE TRIGGER aam_prop_source_delete_schedulers BEFORE DELETE ON aam_prop_source
    FOR EACH ROW EXECUTE FUNCTION nnf_aam_prop_source_delete_schedulers();;

-- Prop sources of sources already gone are removed before the foreign key is added.
DO $$
BEGIN
    IF NOT EXISTS (SELECT 1 FROM pg_constraint
                   WHERE conrelid = 'aam_prop_source'::regclass AND conname = 'aam_prop_source_sourceid_fkey') THEN
        DELETE FROM aam_prop_source s
            WHERE s.sourceid IS NOT NULL AND NOT EXISTS (SELECT 1 FROM aam_dev_source d WHERE d.id = s.sourceid);
        ALTER TABLE aam_prop_source ADD CONSTRAINT aam_prop_source_sourceid_fkey
            FOREIGN KEY (sourceid) REFERENCES aam_dev_source (id) ON DELETE CASCADE;
    END IF;
END;
$$;;

-- Seed rows. Each insert runs only when its row is missing.

-- The two libraries (AudioFiles names them "Announcement" and "Music"). The folders are under /tmp;
-- GlobalSettings (PUT /webapi/v1/globalSettings/libraries) moves them.
INSERT INTO aam_library (name, category, rootpath, syncdel)
VALUES ('Announcement', 3, '/tmp/aam/library/Announcement', false),
       ('Music', 1, '/tmp/aam/library/Music', false)
ON CONFLICT (category) DO NOTHING;;

INSERT INTO aam_audio_profile (name, pcm)
SELECT v.name, v.pcm
FROM (VALUES ('PCM 16 bit 48 kHz', true),
             ('MP2 256 kbit/s', false),
             ('Opus 128 kbit/s', false),
             ('G.722', false),
             ('G.711 u-law', false),
             ('G.711 A-law', false)) AS v (name, pcm)
WHERE NOT EXISTS (SELECT 1 FROM aam_audio_profile p WHERE p.name = v.name);;

-- Colour palette for schedulers and events (ids are what clients send as colorId).
INSERT INTO aam_colour (id, rgb)
VALUES (1, x'4285F4'::integer), (2, x'DB4437'::integer), (3, x'F4B400'::integer), (4, x'0F9D58'::integer),
       (5, x'AB47BC'::integer), (6, x'00ACC1'::integer), (7, x'FF7043'::integer), (8, x'9E9D24'::integer),
       (9, x'5C6BC0'::integer), (10, x'F06292'::integer), (11, x'00796B'::integer), (12, x'795548'::integer)
ON CONFLICT (id) DO NOTHING;;
SELECT setval(pg_get_serial_sequence('aam_colour', 'id'), (SELECT max(id) FROM aam_colour));;
-- Slice B: telephony (SIP stack, CCT, virtual ports, RTP media), network, message channels, accounts and roles,
-- licence state, certificate store, async jobs.

-- ---------------------------------------------------------------------------------------------- virtual ports
-- ps_virt_addr.virtaddr is the id of a SIP server or paging port; the rows keyed by it go when it is deleted.
-- Table name inferred from the model class PsVirtAddr (snake_case); the code names no such table.
CREATE TABLE IF NOT EXISTS ps_virt_addr (
    virtaddr integer GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
    name text,
    protocolstackid integer
);;

-- Port state, written by the engine {PsPortStateAttr}.
-- Table name inferred from the model class PsPortInfo (snake_case); the code names no such table.
CREATE TABLE IF NOT EXISTS ps_port_info (
    virtaddr integer PRIMARY KEY REFERENCES ps_virt_addr (virtaddr) ON DELETE CASCADE,
    stateattr integer
);;

-- ---------------------------------------------------------------------------------------------- SIP stack
-- One SIP server per port. active_tout is the call duration limit in ms (0 = none).
CREATE TABLE IF NOT EXISTS sip_stack_cfg (
    port integer PRIMARY KEY,
    authrequired boolean NOT NULL DEFAULT true,
    localdomainname text,
    realmid integer,
    registrar_enable boolean NOT NULL DEFAULT true,
    registrar_maxexpiry integer NOT NULL DEFAULT 3600,
    registrar_minexpiry integer NOT NULL DEFAULT 60,
    tcp_port integer,
    tls_port integer,
    type integer,
    udp_port integer,
    udp_enable boolean NOT NULL DEFAULT false,
    tcp_enable boolean NOT NULL DEFAULT false,
    tls_enable boolean NOT NULL DEFAULT false,
    sdp_srtpmode integer,
    tls_certid integer,
    tls_peerverify integer NOT NULL DEFAULT 0,
    active_tout integer NOT NULL DEFAULT 0
);;

-- Clients (AOR) and trunk accounts of the SIP servers; port is the server's port.
CREATE TABLE IF NOT EXISTS sip_stack_users (
    id integer GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
    descr text,
    type integer,
    port integer,
    userinfo text,
    accountname text,
    account_default boolean NOT NULL DEFAULT false,
    proxysrv_id integer,
    proxysrv_scheme integer,
    proxysrv_transport integer,
    registration_enable boolean NOT NULL DEFAULT false,
    registrarsrv_id integer,
    registrarsrv_scheme integer,
    registrarsrv_transport integer,
    secclientid integer,
    disabled boolean NOT NULL DEFAULT false,
    keepalive_mode integer
);;

CREATE INDEX IF NOT EXISTS sip_stack_users_port ON sip_stack_users (port);;

-- Registrations, written by the SIP registrar; validto 1601-01-01 = not registered.
CREATE TABLE IF NOT EXISTS sip_stack_registrar (
    id integer GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
    userid integer,
    balancerid integer,
    validto timestamp NOT NULL DEFAULT '1601-01-01 00:00:00',
    ua_type integer,
    ua_name text,
    ua_mac text,
    uri_hostname text,
    uri_ipaddr text,
    uri_transport integer
);;

CREATE INDEX IF NOT EXISTS sip_stack_registrar_userid ON sip_stack_registrar (userid);;

-- Registration state of trunk accounts (id = sip_stack_users.id) per node, written by the engine.
CREATE TABLE IF NOT EXISTS sip_stack_netitf_account_state (
    id integer NOT NULL,
    nodeid integer NOT NULL,
    statecounter integer NOT NULL DEFAULT 0,
    state integer NOT NULL DEFAULT 0,
    error integer NOT NULL DEFAULT 0,
    reg_status text,
    PRIMARY KEY (id, nodeid)
);;

-- ---------------------------------------------------------------------------------------------- CCT (telephony routing)
CREATE TABLE IF NOT EXISTS cct_users (
    id integer GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
    name text,
    internalnumber text
);;

-- A phone number (prefixnum) and the object it dials {CcEDestType}.
CREATE TABLE IF NOT EXISTS cct_routers_number (
    id integer GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
    routerid integer,
    prefixnum text,
    dest_type integer,
    dest_id integer
);;

CREATE INDEX IF NOT EXISTS cct_routers_number_dest ON cct_routers_number (dest_type, dest_id);;

-- Table name inferred from the model class CctStations (snake_case); the code names no such table.
CREATE TABLE IF NOT EXISTS cct_stations (
    id integer GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
    userid integer,
    name text,
    stationclass integer,
    owner_portid integer,
    owner_terminalid integer,
    contact_pinfo text
);;

-- Table name inferred from the model class CctProperties (snake_case); the code names no such table.
CREATE TABLE IF NOT EXISTS cct_properties (
    id integer GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
    name text
);;

-- id = ps_virt_addr.virtaddr of the port.
-- Table name inferred from the model class CctPorts (snake_case); the code names no such table.
CREATE TABLE IF NOT EXISTS cct_ports (
    id integer PRIMARY KEY,
    routerid integer,
    propertiesid integer
);;

-- ---------------------------------------------------------------------------------------------- RTP media of ports
-- Table name inferred from the model class MediaRtpCodec (snake_case); the code names no such table.
CREATE TABLE IF NOT EXISTS media_rtp_codec (
    id integer GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
    virtaddr integer NOT NULL REFERENCES ps_virt_addr (virtaddr) ON DELETE CASCADE,
    codec integer,
    priority integer,
    payloadtype integer
);;

-- Table name inferred from the model class MediaRtpCrypto (snake_case); the code names no such table.
CREATE TABLE IF NOT EXISTS media_rtp_crypto (
    id integer GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
    virtaddr integer NOT NULL REFERENCES ps_virt_addr (virtaddr) ON DELETE CASCADE,
    suite integer,
    priority integer
);;

-- flags: MediaBRtpPortFlags bits.
-- Table name inferred from the model class MediaRtpPort (snake_case); the code names no such table.
CREATE TABLE IF NOT EXISTS media_rtp_port (
    virtaddr integer PRIMARY KEY REFERENCES ps_virt_addr (virtaddr) ON DELETE CASCADE,
    flags integer NOT NULL DEFAULT 0,
    longtermglitch integer
);;

-- UDP ports udpfrom..udpto (inclusive) of a port's RTP.
-- Table name inferred from the model class MediaRtpInterface (snake_case); the code names no such table.
CREATE TABLE IF NOT EXISTS media_rtp_interface (
    virtaddr integer PRIMARY KEY REFERENCES ps_virt_addr (virtaddr) ON DELETE CASCADE,
    udpfrom integer,
    udpto integer
);;

-- ---------------------------------------------------------------------------------------------- network
-- Interfaces and addresses of the nodes, reported by the engine. A null nodeid marks an address valid on every
-- node (the 0.0.0.0 wildcard).
-- Table name inferred from the model class NetInterface (snake_case); the code names no such table.
CREATE TABLE IF NOT EXISTS net_interface (
    id integer GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
    nodeid integer,
    name text,
    valid boolean NOT NULL DEFAULT true
);;

-- Table name inferred from the model class NetInterfaceAddr (snake_case); the code names no such table.
CREATE TABLE IF NOT EXISTS net_interface_addr (
    id integer GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
    interfaceid integer,
    nodeid integer,
    ipaddr text
);;

-- Address roles {NetEInterfaceAddrType}.
-- Table name inferred from the model class NetInterfaceAddrType (snake_case); the code names no such table.
CREATE TABLE IF NOT EXISTS net_interface_addr_type (
    id integer GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
    name text,
    implicit boolean NOT NULL DEFAULT false,
    type integer
);;

-- On node nodeid, address addrid serves address type addrtypeid.
CREATE TABLE IF NOT EXISTS net_interface_addr_assign (
    id integer GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
    addrid integer NOT NULL,
    addrtypeid integer NOT NULL,
    nodeid integer NOT NULL,
    UNIQUE (nodeid, addrtypeid, addrid)
);;

-- An object {NetEInterfaceBindType} bound to an address type.
-- Table name inferred from the model class NetInterfaceBind (snake_case); the code names no such table.
CREATE TABLE IF NOT EXISTS net_interface_bind (
    id integer GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
    addrtypeid integer,
    objecttype integer,
    objectid integer
);;

-- Address ranges owned by an object {NetEAddrContainerOwnerType}; base is an IP address, or a port number for a
-- PORT range {NetEAddrRangeType}.
-- Table name inferred from the model class NetAddrContainer (snake_case); the code names no such table.
CREATE TABLE IF NOT EXISTS net_addr_container (
    id integer GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
    ownertype integer,
    ownerid integer
);;

CREATE TABLE IF NOT EXISTS net_addr_range (
    id integer GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
    containerid integer,
    base text,
    size integer,
    type integer
);;

-- Web access ports and TLS certificate; row 1 is the one in use.
-- Table name inferred from the model class NetWebProxy (snake_case); the code names no such table.
CREATE TABLE IF NOT EXISTS net_web_proxy (
    id integer PRIMARY KEY,
    tcpenable boolean,
    tcpport integer,
    tlsenable boolean,
    tlsport integer,
    tlsminprotocol integer,
    tlscertid integer
);;

-- Used IP ports (protocol 6 TCP, 17 UDP), written by the engine; own = ports of this system.
-- Table name inferred from the model class NetIpPortStat (snake_case); the code names no such table.
CREATE TABLE IF NOT EXISTS net_ip_port_stat (
    id integer GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
    nodeid integer,
    addrid integer,
    protocol integer,
    port integer,
    "range" integer,
    own boolean,
    "update" integer
);;

-- ---------------------------------------------------------------------------------------------- message channels
-- Channel 0 = TCP, 1 = TLS; msgbt_ll_tcpsrv.id = msgbt_chan.id; cfg_port 0 = no port.
-- Table name inferred from the model class MsgbtChan (snake_case); the code names no such table.
CREATE TABLE IF NOT EXISTS msgbt_chan (
    id integer PRIMARY KEY,
    cfg_enable boolean NOT NULL DEFAULT false
);;

-- Table name inferred from the model class MsgbtLlTcpsrv (snake_case); the code names no such table.
CREATE TABLE IF NOT EXISTS msgbt_ll_tcpsrv (
    id integer PRIMARY KEY,
    cfg_port integer NOT NULL DEFAULT 0,
    cfg_tls_on boolean NOT NULL DEFAULT false,
    cfg_tls_certid integer
);;

-- ---------------------------------------------------------------------------------------------- accounts and roles
-- owner_type {SecEUserOwnerType: 0 SITE, 1 SIP_STACK_USER} and owner_id name the owner; both null for a separate
-- user. Site-owned: the admin (role Administrator), the site API user (role "Mute API"), the global speaker
-- account (no role).
-- Table name inferred from the model class SecUsers (snake_case); the code names no such table.
CREATE TABLE IF NOT EXISTS sec_users (
    id integer GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
    login text,
    name text,
    bcrypthash text,
    defaultroleid integer,
    email text,
    externalid text,
    language text,
    owner_type integer,
    owner_id integer,
    verified boolean NOT NULL DEFAULT false
);;

CREATE INDEX IF NOT EXISTS sec_users_login ON sec_users (login);;

-- owner_type {SecERealmOwnerType: 0 SIP_STACK_PORT}; NnLibRealm has no owner.
-- Table name inferred from the model class SecDigestRealms (snake_case); the code names no such table.
CREATE TABLE IF NOT EXISTS sec_digest_realms (
    id integer GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
    realm text,
    owner_type integer,
    owner_id integer
);;

-- HA1 = md5hex(login:realm:password) of a user in a realm; goes with the user or the realm.
-- Table name inferred: no class or SQL of the code names this table.
CREATE TABLE IF NOT EXISTS sec_users_digest_hash (
    id integer GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
    userid integer NOT NULL REFERENCES sec_users (id) ON DELETE CASCADE,
    realmid integer NOT NULL REFERENCES sec_digest_realms (id) ON DELETE CASCADE,
    hash text,
    UNIQUE (userid, realmid)
);;

-- Table name inferred: no class or SQL of the code names this table.
CREATE TABLE IF NOT EXISTS sec_roles (
    id integer GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
    name text NOT NULL UNIQUE,
    isdefault boolean NOT NULL DEFAULT false
);;

-- The permissions {SecEPermission names} a role grants.
-- Table name inferred: no class or SQL of the code names this table.
CREATE TABLE IF NOT EXISTS sec_role_permissions (
    roleid integer NOT NULL REFERENCES sec_roles (id) ON DELETE CASCADE,
    permission text NOT NULL,
    PRIMARY KEY (roleid, permission)
);;

-- A role given to a local user (userid) or to an operating system user or group (sid).
-- Table name inferred from SecRoleMapsDao; the code names no such table.
CREATE TABLE IF NOT EXISTS sec_role_maps (
    id integer GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
    roleid integer NOT NULL REFERENCES sec_roles (id) ON DELETE CASCADE,
    userid integer REFERENCES sec_users (id) ON DELETE CASCADE,
    sid text
);;

CREATE INDEX IF NOT EXISTS sec_role_maps_userid ON sec_role_maps (userid);;

-- Users who signed in (local: secuserid, operating system: sid) and their sign-ins/outs {NetspkEAamUserEvent}.
-- Table name inferred from the model class AamUser (snake_case); the code names no such table.
CREATE TABLE IF NOT EXISTS aam_user (
    id integer GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
    name text,
    secuserid integer,
    sid text
);;

-- Table name inferred from the model class AamUserLoginHistory (snake_case); the code names no such table.
CREATE TABLE IF NOT EXISTS aam_user_login_history (
    id integer GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
    userid integer,
    event integer,
    time timestamp NOT NULL DEFAULT now()
);;

-- ---------------------------------------------------------------------------------------------- licence
-- Written by the licence manager only; no row is seeded (the server is not licensed).
-- Table name inferred from the model class LicAxisLicenceStates (snake_case); the code names no such table.
CREATE TABLE IF NOT EXISTS lic_axis_licence_states (
    id integer NOT NULL,
    nodeid integer NOT NULL,
    legacy boolean,
    legacyid integer,
    oem boolean,
    lmexpirygrace boolean,
    licid integer,
    licvalidid integer,
    trialid integer,
    trialvalidid integer,
    trial_state integer,
    trial_expiry timestamp,
    trial_warning timestamp,
    lic_state integer,
    lic_expiry timestamp,
    lic_warning timestamp,
    resyncgrace_state integer,
    resyncgrace_expiry timestamp,
    resyncgrace_warning timestamp,
    modifygrace_state integer,
    modifygrace_expiry timestamp,
    modifygrace_warning timestamp,
    expirygrace_state integer,
    expirygrace_expiry timestamp,
    expirygrace_warning timestamp,
    PRIMARY KEY (id, nodeid)
);;

-- An uploaded licence (data) and the state {LicEState} the licence manager gives it.
-- Table name inferred from the model class LicSourcesInstalled (snake_case); the code names no such table.
CREATE TABLE IF NOT EXISTS lic_sources_installed (
    id integer GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
    state integer,
    data text
);;

-- ---------------------------------------------------------------------------------------------- certificate store
-- Requests: data = AES-CBC encrypted upload, key = key block encrypted with the master public key (RSA-OAEP).
-- Table name inferred from the model class X509StoreReq (snake_case); the code names no such table.
CREATE TABLE IF NOT EXISTS x509_store_req (
    id integer GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
    type integer,
    format integer,
    data bytea,
    key bytea
);;

-- The store's answer to request id; resultpars is JSON text such as {"certId":5}.
-- Table name inferred from the model class X509StoreReqResult (snake_case); the code names no such table.
CREATE TABLE IF NOT EXISTS x509_store_req_result (
    id integer PRIMARY KEY,
    result integer,
    resultpars text
);;

-- issuerid = issuing certificate (own id when self-signed); haskey = its private key is stored too.
-- Table name inferred from the model class X509Certs (snake_case); the code names no such table.
CREATE TABLE IF NOT EXISTS x509_certs (
    id integer GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
    descr text,
    validto timestamp,
    issuerid integer,
    haskey boolean NOT NULL DEFAULT false
);;

-- data = DER-encoded X.509 SubjectPublicKeyInfo (RSA).
-- Table name inferred from the model class X509PublicKeys (snake_case); the code names no such table.
CREATE TABLE IF NOT EXISTS x509_public_keys (
    id integer GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
    data bytea
);;

-- Row 1 points at the public key that encrypts certificate uploads.
-- Table name inferred from the model class X509MasterPublicKey (snake_case); the code names no such table.
CREATE TABLE IF NOT EXISTS x509_master_public_key (
    id integer PRIMARY KEY,
    keyid integer
);;

-- ---------------------------------------------------------------------------------------------- async jobs
-- Jobs of /webapi/v1/jobs; status holds an AsyncJobStatus name, request_info/result_info JSON text.
-- Table name inferred from the model class AsyncJob (snake_case); the code names no such table.
CREATE TABLE IF NOT EXISTS async_job (
    id uuid PRIMARY KEY DEFAULT gen_random_uuid(),
    created_at timestamp NOT NULL DEFAULT now(),
    modified_at timestamp NOT NULL DEFAULT now(),
    expire_in timestamp,
    status text,
    active boolean NOT NULL DEFAULT true,
    cancel boolean NOT NULL DEFAULT false,
    operation text,
    locks text[],
    request_info text,
    result_info text
);;

-- ---------------------------------------------------------------------------------------------- notifications
CREATE OR REPLACE TRIGGER sip_stack_cfg_notify AFTER INSERT OR UPDATE OR DELETE ON sip_stack_cfg
    FOR EACH ROW EXECUTE FUNCTION nnf_notify_subscribe('port');;
CREATE OR REPLACE TRIGGER sip_stack_netitf_account_state_notify AFTER INSERT OR UPDATE OR DELETE ON sip_stack_netitf_account_state
    FOR EACH ROW EXECUTE FUNCTION nnf_notify_subscribe();;
CREATE OR REPLACE TRIGGER sip_stack_registrar_notify AFTER INSERT OR UPDATE OR DELETE ON sip_stack_registrar
    FOR EACH ROW EXECUTE FUNCTION nnf_notify_subscribe();;
CREATE OR REPLACE TRIGGER sip_stack_users_notify AFTER INSERT OR UPDATE OR DELETE ON sip_stack_users
    FOR EACH ROW EXECUTE FUNCTION nnf_notify_subscribe();;
CREATE OR REPLACE TRIGGER net_interface_addr_assign_notify AFTER INSERT OR UPDATE OR DELETE ON net_interface_addr_assign
    FOR EACH ROW EXECUTE FUNCTION nnf_notify_subscribe();;
CREATE OR REPLACE TRIGGER net_addr_range_notify AFTER INSERT OR UPDATE OR DELETE ON net_addr_range
    FOR EACH ROW EXECUTE FUNCTION nnf_notify_subscribe();;

-- ---------------------------------------------------------------------------------------------- seed rows
-- Digest realm of the web and public API users.
INSERT INTO sec_digest_realms (realm)
SELECT 'NnLibRealm' WHERE NOT EXISTS (SELECT 1 FROM sec_digest_realms WHERE realm = 'NnLibRealm');;

-- Roles and the permissions they grant: /webapi needs AAM_WEB_API, /api needs AAM_MUTE_API.
INSERT INTO sec_roles (name, isdefault) VALUES ('Administrator', false), ('Mute API', false)
ON CONFLICT (name) DO NOTHING;;

INSERT INTO sec_role_permissions (roleid, permission)
SELECT r.id, p.permission FROM sec_roles r
JOIN (VALUES ('Administrator', 'AAM_WEB_API'), ('Administrator', 'AAM_ADMIN'), ('Administrator', 'AAM_DEVICES_READ'),
             ('Mute API', 'AAM_MUTE_API')) AS p (role, permission) ON p.role = r.name
ON CONFLICT DO NOTHING;;

-- The admin, site-owned, with role Administrator and no password: the first run sets it
-- (PUT /webapi/v1/webusers/adminPasswordSet), which also writes its digest hash.
INSERT INTO sec_users (login, name, defaultroleid, language, owner_type, verified)
SELECT 'admin', 'Administrator',
       (SELECT id FROM sec_roles WHERE name = 'Administrator'), 'en', 0, true
WHERE NOT EXISTS (SELECT 1 FROM sec_users WHERE owner_type = 0 AND EXISTS (SELECT 1 FROM sec_role_maps m JOIN sec_roles r
    ON r.id = m.roleid WHERE m.userid = sec_users.id AND r.name = 'Administrator'))
  AND NOT EXISTS (SELECT 1 FROM sec_users WHERE login = 'admin');;

INSERT INTO sec_role_maps (roleid, userid)
SELECT r.id, u.id FROM sec_roles r, sec_users u
WHERE r.name = 'Administrator' AND u.login = 'admin' AND u.owner_type = 0
  AND NOT EXISTS (SELECT 1 FROM sec_role_maps m WHERE m.roleid = r.id AND m.userid = u.id);;

-- The global speaker account: site-owned, no role, no password until PUT /webapi/v1/secusers/global sets one.
INSERT INTO sec_users (login, name, owner_type, verified)
SELECT 'speaker', 'Global speaker account', 0, false
WHERE NOT EXISTS (SELECT 1 FROM sec_users u WHERE u.owner_type = 0
    AND NOT EXISTS (SELECT 1 FROM sec_role_maps m WHERE m.userid = u.id))
  AND NOT EXISTS (SELECT 1 FROM sec_users WHERE login = 'speaker');;

-- Site-owned accounts belong to the site (when the site table is there).
DO $$
BEGIN
    IF to_regclass('aam_site') IS NOT NULL THEN
        UPDATE sec_users SET owner_id = (SELECT min(id) FROM aam_site)
        WHERE owner_type = 0 AND owner_id IS NULL AND login IN ('admin', 'speaker');
    END IF;
END;
$$;;

-- Message channels: 0 TCP, 1 TLS, each with its TCP listener (no port configured).
INSERT INTO msgbt_chan (id, cfg_enable) VALUES (0, false), (1, false) ON CONFLICT (id) DO NOTHING;;
INSERT INTO msgbt_ll_tcpsrv (id, cfg_port, cfg_tls_on) VALUES (0, 0, false), (1, 0, true) ON CONFLICT (id) DO NOTHING;;

-- Web access: HTTP 80 and HTTPS 443, no certificate yet.
INSERT INTO net_web_proxy (id, tcpenable, tcpport, tlsenable, tlsport) VALUES (1, true, 80, true, 443)
ON CONFLICT (id) DO NOTHING;;

-- Address types {NetEInterfaceAddrType: 0 ANY, 1 STREAMING, 2 PAGING}.
INSERT INTO net_interface_addr_type (name, implicit, type)
SELECT t.name, t.implicit, t.type FROM (VALUES ('Any interface', true, 0), ('Streaming interface', false, 1),
                                              ('Paging interface', false, 2)) AS t (name, implicit, type)
WHERE NOT EXISTS (SELECT 1 FROM net_interface_addr_type a WHERE a.type = t.type);;

-- The wildcard address 0.0.0.0, valid on every node.
INSERT INTO net_interface (name, valid)
SELECT 'any', true WHERE NOT EXISTS (SELECT 1 FROM net_interface WHERE name = 'any' AND nodeid IS NULL);;

INSERT INTO net_interface_addr (interfaceid, ipaddr)
SELECT i.id, '0.0.0.0' FROM net_interface i
WHERE i.name = 'any' AND i.nodeid IS NULL AND NOT EXISTS (SELECT 1 FROM net_interface_addr WHERE ipaddr = '0.0.0.0');;

-- The port range RTP ports are taken from {NetEAddrRangeType: 0 PORT}. It sits in no container, so the
-- multicast ranges of the site's container stay IP ranges only.
INSERT INTO net_addr_range (base, size, type)
SELECT '20000', 1000, 0 WHERE NOT EXISTS (SELECT 1 FROM net_addr_range WHERE type = 0);;

-- The site prop's multicast range container {NetEAddrContainerOwnerType: 0 AAM_PROP_MCAST_IP_ADDR;
-- NetspkEAamPropType: 1 SITE}, when the site and its prop are there.
DO $$
BEGIN
    IF to_regclass('aam_site') IS NOT NULL AND to_regclass('aam_prop') IS NOT NULL THEN
        INSERT INTO net_addr_container (ownertype, ownerid)
        SELECT 0, p.id FROM aam_prop p
        WHERE p.objecttype = 1 AND p.objectid = (SELECT min(id) FROM aam_site)
          AND NOT EXISTS (SELECT 1 FROM net_addr_container c WHERE c.ownertype = 0 AND c.ownerid = p.id);
    END IF;
END;
$$;;

-- The master public key that encrypts certificate uploads (the certificate store holds its private half).
INSERT INTO x509_public_keys (data)
SELECT decode('30820122300d06092a864886f70d01010105000382010f003082010a0282010100ce185b2ad6cc0f4ce7fc0516524c8c795e3631e7d0b3ebcad88db4ece10c93505be900b8d2229090bdb326b74e3ca1c529c6af13594412d4ad27bd7619002ee06313b7e05a569e2db4d3cdebf3ec3ebd7d98f5b330fdf5ed1cd2d58f9f357e469d3d3c3e15e5fdb7ba198710d93dcf170480397012ad5254d71aceef8b55797fadb1a183dfa815f522d67216e8485250d036a5e465a166dc3b50e0da270f0e4d275d6b35611d889a58a81d36bc25f848f66f9a3a5dc46069ab59ec5bf94882579cb724edca02d2aa9d62e177feb485533e9b7cfb025d6e21823874a747f89de7eba187e287047323199b951f4b2c5647e31b102ea769e4cd77c7d1e76fee32530203010001', 'hex')
WHERE NOT EXISTS (SELECT 1 FROM x509_public_keys);;

INSERT INTO x509_master_public_key (id, keyid)
SELECT 1, min(id) FROM x509_public_keys HAVING min(id) IS NOT NULL
ON CONFLICT (id) DO NOTHING;;
-- Opaque OAuth2 tokens. The identity server writes them at sign-in; the admin server reads them to
-- authenticate bearer requests and deletes them at logout (util.JdbcTokenStoreFork).
-- token_id is the lower-case hex SHA-256 of the token value; the value itself is not stored.
-- Table name inferred: no class or SQL of the code names this table.
CREATE TABLE IF NOT EXISTS oauth_refresh_token (
    token_id varchar(64) PRIMARY KEY,
    user_name varchar(255) NOT NULL,
    client_id varchar(255),
    issued_at timestamptz NOT NULL DEFAULT now(),
    expires_at timestamptz NOT NULL
);;

-- refresh_token: token_id of the refresh token the access token was issued with.
-- Table name inferred: no class or SQL of the code names this table.
CREATE TABLE IF NOT EXISTS oauth_access_token (
    token_id varchar(64) PRIMARY KEY,
    user_name varchar(255) NOT NULL,
    client_id varchar(255),
    refresh_token varchar(64),
    issued_at timestamptz NOT NULL DEFAULT now(),
    expires_at timestamptz NOT NULL
);;

CREATE INDEX IF NOT EXISTS oauth_access_token_user_name ON oauth_access_token (user_name);;

CREATE INDEX IF NOT EXISTS oauth_refresh_token_user_name ON oauth_refresh_token (user_name);;
-- Sources: telephony routers, known by name. The paging numbers (cct_routers_number.routerid) and the
-- paging and SIP server ports (cct_ports.routerid) point at the router "pagingRouter".
-- Table name inferred: no class or SQL of the code names this table.
CREATE TABLE IF NOT EXISTS cct_routers (
    id integer GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,
    name text NOT NULL UNIQUE,
    main boolean NOT NULL DEFAULT false
);;
-- ---------------------------------------------------------------------------------------------- opening hours
-- Opening hours of the site's or a zone's prop: a name, the first day of the week and per day an opening and a
-- closing time (both null: closed that day).
ALTER TABLE db_itf_opening_hours ADD COLUMN IF NOT EXISTS name varchar(255);;
ALTER TABLE db_itf_opening_hours ADD COLUMN IF NOT EXISTS startingday integer;;
ALTER TABLE db_itf_opening_hours ADD COLUMN IF NOT EXISTS mondayopening time;;
ALTER TABLE db_itf_opening_hours ADD COLUMN IF NOT EXISTS mondayclosing time;;
ALTER TABLE db_itf_opening_hours ADD COLUMN IF NOT EXISTS tuesdayopening time;;
ALTER TABLE db_itf_opening_hours ADD COLUMN IF NOT EXISTS tuesdayclosing time;;
ALTER TABLE db_itf_opening_hours ADD COLUMN IF NOT EXISTS wednesdayopening time;;
ALTER TABLE db_itf_opening_hours ADD COLUMN IF NOT EXISTS wednesdayclosing time;;
ALTER TABLE db_itf_opening_hours ADD COLUMN IF NOT EXISTS thursdayopening time;;
ALTER TABLE db_itf_opening_hours ADD COLUMN IF NOT EXISTS thursdayclosing time;;
ALTER TABLE db_itf_opening_hours ADD COLUMN IF NOT EXISTS fridayopening time;;
ALTER TABLE db_itf_opening_hours ADD COLUMN IF NOT EXISTS fridayclosing time;;
ALTER TABLE db_itf_opening_hours ADD COLUMN IF NOT EXISTS saturdayopening time;;
ALTER TABLE db_itf_opening_hours ADD COLUMN IF NOT EXISTS saturdayclosing time;;
ALTER TABLE db_itf_opening_hours ADD COLUMN IF NOT EXISTS sundayopening time;;
ALTER TABLE db_itf_opening_hours ADD COLUMN IF NOT EXISTS sundayclosing time;;
CREATE INDEX IF NOT EXISTS db_itf_opening_hours_propid_idx ON db_itf_opening_hours (propid);;

-- Scheduler times: the server leaves the start and end type of a specific time and the length of a time without end
-- unset and reads them back as SPECIFIC_TIME (0) and 0.
ALTER TABLE db_itf_scheduler_times ALTER COLUMN timeschedstarttype SET DEFAULT 0;;
ALTER TABLE db_itf_scheduler_times ALTER COLUMN timeschedendtype SET DEFAULT 0;;
ALTER TABLE db_itf_scheduler_times ALTER COLUMN length SET DEFAULT 0;;
-- ---------------------------------------------------------------------------------------------- auto update
-- The single row (id 1) of the update check: period in days (0 = off), time and result of the last check.
-- Table name inferred: no class or SQL of the code names this table.
CREATE TABLE IF NOT EXISTS auto_update (
    id integer PRIMARY KEY,
    check_period integer NOT NULL DEFAULT 7,
    last_check timestamp,
    available_version text
);;

INSERT INTO auto_update (id) VALUES (1) ON CONFLICT DO NOTHING;;
-- SIP servers, SIP MICs: rows that go with a deleted SIP MIC device or SIP server port.

-- Deleting a device (SipMicServiceImpl.deleteSipMic) takes its accessories with their controls and zone binds.
CREATE OR REPLACE FUNCTION nnf_aam_dev_delete_accessories() RETURNS trigger AS $$
BEGIN
    DELETE FROM aam_dev_accessory_control WHERE accessoryid IN (SELECT id FROM aam_dev_accessory WHERE devid = OLD.id);
    DELETE FROM aam_zone_accessory WHERE accessoryid IN (SELECT id FROM aam_dev_accessory WHERE devid = OLD.id);
    DELETE FROM aam_dev_accessory WHERE devid = OLD.id;
    RETURN NULL;
END;
$$ LANGUAGE plpgsql;;

CREATE OR REPLACE TRIGGER aam_dev_delete_accessories AFTER DELETE ON aam_dev
    FOR EACH ROW EXECUTE FUNCTION nnf_aam_dev_delete_accessories();;

-- Deleting a SIP server's port (SipServerServiceImpl.deleteSipServer) takes the interface binding of its SIP stack
-- (objecttype 0 = NetEInterfaceBindType.SIP_STACK).
CREATE OR REPLACE FUNCTION nnf_ps_virt_addr_delete_binds() RETURNS trigger AS $$
BEGIN
    DELETE FROM net_interface_bind WHERE objecttype = 0 AND objectid = OLD.virtaddr;
    RETURN NULL;
END;
$$ LANGUAGE plpgsql;;

CREATE OR REPLACE TRIGGER ps_virt_addr_delete_binds AFTER DELETE ON ps_virt_addr
    FOR EACH ROW EXECUTE FUNCTION nnf_ps_virt_addr_delete_binds();;
-- ---------------------------------------------------------------------------------------------- operational API
-- The first node answers on the wildcard address for streaming and paging until an address of its
-- own is assigned (server info reads the node's streaming address). {NetEInterfaceAddrType: 1 STREAMING, 2 PAGING}
INSERT INTO net_interface_addr_assign (addrid, addrtypeid, nodeid)
SELECT a.id, t.id, n.id
FROM net_interface_addr a
JOIN net_interface i ON i.id = a.interfaceid AND i.name = 'any' AND i.nodeid IS NULL
CROSS JOIN net_interface_addr_type t
CROSS JOIN (SELECT min(id) AS id FROM db_itf_instances) n
WHERE a.ipaddr = '0.0.0.0' AND t.type IN (1, 2) AND n.id IS NOT NULL
  AND NOT EXISTS (SELECT 1 FROM net_interface_addr_assign x WHERE x.nodeid = n.id AND x.addrtypeid = t.id);;

-- A session playlist that the operational API deletes (stop, or replace by a new play) takes its
-- source with it: the aam_dev_source rows of type PLAYSESSION 8 or PLAYONESHOT 9 that point at it,
-- and their aam_prop_source links. Other playlist types are left to their own code.
CREATE OR REPLACE FUNCTION nnf_aam_playlist_session_delete() RETURNS trigger AS $$
BEGIN
    DELETE FROM aam_prop_source WHERE sourceid IN (SELECT id FROM aam_dev_source WHERE propid = OLD.id AND type IN (8, 9));
    DELETE FROM aam_dev_source WHERE propid = OLD.id AND type IN (8, 9);
    RETURN NULL;
END;
$$ LANGUAGE plpgsql;;

CREATE OR REPLACE TRIGGER aam_playlist_session_delete AFTER DELETE ON aam_playlist
    FOR EACH ROW EXECUTE FUNCTION nnf_aam_playlist_session_delete();;
-- Notifications. Every table in a producer's getTables() has its nnf_notify_subscribe trigger in the
-- part that creates the table. Rows of aam_prop_source are read by ContentZoneNotificationProducer and
-- AudioSessionsProducer as zone binds ("zoneid"), so their change also names the zone that owns the prop
-- (the objectid of a ZONE prop; 0, which no zone has, for other props, since zoneid is read as an int).
CREATE OR REPLACE FUNCTION nnf_notify_prop_source() RETURNS trigger AS $$
DECLARE
    r jsonb;
    e int;
BEGIN
    IF TG_OP = 'DELETE' THEN r := to_jsonb(OLD); e := 4;
    ELSIF TG_OP = 'UPDATE' THEN r := to_jsonb(NEW); e := 2;
    ELSE r := to_jsonb(NEW); e := 1;
    END IF;
    r := r || jsonb_build_object('zoneid', coalesce(
        (SELECT p.objectid FROM aam_prop p WHERE p.id = (r ->> 'propid')::int AND p.objecttype = 2), 0));
    PERFORM pg_notify('subscribe', json_build_object('T', TG_TABLE_NAME,
        'K', (r ->> 'id')::bigint, 'E', e, 'J', r::text)::text);
    RETURN NULL;
END;
$$ LANGUAGE plpgsql;;

CREATE OR REPLACE TRIGGER aam_prop_source_notify AFTER INSERT OR UPDATE OR DELETE ON aam_prop_source
    FOR EACH ROW EXECUTE FUNCTION nnf_notify_prop_source();;

-- aam_dev_source.propid names a row of one of these tables, by the source's type. One sequence keeps their
-- ids distinct, so that a lookup of a propid in another of these tables finds nothing.
CREATE SEQUENCE IF NOT EXISTS aam_source_prop_seq;;
SELECT setval('aam_source_prop_seq', GREATEST((SELECT last_value FROM aam_source_prop_seq),
    (SELECT coalesce(max(id), 0) FROM aam_rtp_source), (SELECT coalesce(max(id), 0) FROM aam_web_endpoint),
    (SELECT coalesce(max(id), 0) FROM aam_playlist), (SELECT coalesce(max(id), 0) FROM media_net_source),
    (SELECT coalesce(max(id), 0) FROM aam_dev_source_input), (SELECT coalesce(max(id), 0) FROM aam_text_source),
    (SELECT coalesce(max(id), 0) FROM cct_users)));;
ALTER TABLE aam_rtp_source ALTER COLUMN id SET DEFAULT nextval('aam_source_prop_seq');;
ALTER TABLE aam_web_endpoint ALTER COLUMN id SET DEFAULT nextval('aam_source_prop_seq');;
ALTER TABLE aam_playlist ALTER COLUMN id SET DEFAULT nextval('aam_source_prop_seq');;
ALTER TABLE media_net_source ALTER COLUMN id SET DEFAULT nextval('aam_source_prop_seq');;
ALTER TABLE aam_dev_source_input ALTER COLUMN id SET DEFAULT nextval('aam_source_prop_seq');;
ALTER TABLE aam_text_source ALTER COLUMN id SET DEFAULT nextval('aam_source_prop_seq');;
ALTER TABLE cct_users ALTER COLUMN id DROP IDENTITY IF EXISTS;;
ALTER TABLE cct_users ALTER COLUMN id SET DEFAULT nextval('aam_source_prop_seq');;
