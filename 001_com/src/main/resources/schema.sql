-- Database schema of the admin server. Applied at every start (spring.sql.init): every statement is idempotent.
-- Statements are separated by ';;' (spring.sql.init.separator) so that plpgsql bodies may hold ';'.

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
