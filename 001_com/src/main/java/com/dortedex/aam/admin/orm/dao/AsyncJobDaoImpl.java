/*
 * Stores asynchronous jobs in the async_job table with named-parameter SQL. create and update
 * share the parameter map from params, which turns the lock set into a JDBC array. findById reads
 * rows back through mapJob, which rebuilds the set and converts timestamps. COLUMNS, the SQL
 * strings and mapJob must name the same columns, since a mismatch only shows up at run time.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AsyncJob;

import java.sql.Array;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class AsyncJobDaoImpl implements AsyncJobDao {

    /**
     * Select list for findById; mapJob reads each of these columns by name, so one dropped here
     * makes mapJob throw SQLException.
     */
    private static final String COLUMNS = "id, created_at, modified_at, expire_in, status, active, cancel, operation, "
            + "locks, request_info, result_info";

    private final NamedParameterJdbcTemplate jdbc;

    public AsyncJobDaoImpl(NamedParameterJdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    @Override
    public UUID create(AsyncJob asyncJob) {
        // createdAt is bound only for inserts, which is why update never writes created_at.
        MapSqlParameterSource params = params(asyncJob).addValue("createdAt", asyncJob.getCreatedAt());
        // Each cast gives a possibly null parameter a fixed type so coalesce can fall back to the
        // default; a null cancel becomes false here, while update writes it as null.
        String sql = "insert into async_job (id, created_at, modified_at, expire_in, status, active, cancel, operation, "
                + "locks, request_info, result_info) values (coalesce(cast(:id as uuid), gen_random_uuid()), "
                + "coalesce(cast(:createdAt as timestamp), now()), coalesce(cast(:modifiedAt as timestamp), now()), "
                + ":expireIn, :status, :active, coalesce(cast(:cancel as boolean), false), :operation, "
                + "cast(:locks as text[]), :requestInfo, :resultInfo) returning id";
        // The id comes from the returning clause, so the caller gets the generated uuid when the
        // job had none.
        return jdbc.queryForObject(sql, params, UUID.class);
    }

    @Override
    public Optional<AsyncJob> findById(UUID id) {
        List<AsyncJob> jobs = jdbc.query("select " + COLUMNS + " from async_job where id = :id", Map.of("id", id),
                AsyncJobDaoImpl::mapJob);
        // Empty when no row matches; if several rows matched, only the first is returned.
        return jobs.stream().findFirst();
    }

    @Override
    public void update(AsyncJob asyncJob) {
        String sql = "update async_job set modified_at = now(), expire_in = :expireIn, status = :status, "
                + "active = :active, cancel = :cancel, operation = :operation, locks = cast(:locks as text[]), "
                + "request_info = :requestInfo, result_info = :resultInfo where id = :id";
        // The update count is not checked, so an id with no row changes nothing and raises no
        // error.
        jdbc.update(sql, params(asyncJob));
    }

    /**
     * The lock set is bound as a JDBC array (Types.ARRAY needs an array, not a Set).
     */
    private static MapSqlParameterSource params(AsyncJob asyncJob) {
        return new MapSqlParameterSource()
                .addValue("id", asyncJob.getId())
                .addValue("modifiedAt", asyncJob.getModifiedAt())
                .addValue("expireIn", asyncJob.getExpireIn())
                .addValue("status", asyncJob.getStatus())
                .addValue("active", asyncJob.isActive())
                .addValue("cancel", asyncJob.getCancel())
                .addValue("operation", asyncJob.getOperation())
                .addValue("locks", asyncJob.getLocks() == null ? null : asyncJob.getLocks().toArray(new String[0]),
                        Types.ARRAY)
                .addValue("requestInfo", asyncJob.getRequestInfo())
                .addValue("resultInfo", asyncJob.getResultInfo());
    }

    private static AsyncJob mapJob(ResultSet rs, int rowNum) throws SQLException {
        AsyncJob job = new AsyncJob();
        job.setId(rs.getObject("id", UUID.class));
        job.setCreatedAt(toLocal(rs.getTimestamp("created_at")));
        job.setModifiedAt(toLocal(rs.getTimestamp("modified_at")));
        job.setExpireIn(toLocal(rs.getTimestamp("expire_in")));
        job.setStatus(rs.getString("status"));
        // getBoolean gives false for a SQL NULL, whereas cancel below is read with getObject so
        // that a NULL stays null.
        job.setActive(rs.getBoolean("active"));
        job.setCancel((Boolean) rs.getObject("cancel"));
        job.setOperation(rs.getString("operation"));
        Array locks = rs.getArray("locks");
        // The LinkedHashSet keeps the array order and collapses repeated entries, so {a, b, a}
        // becomes [a, b].
        job.setLocks(locks == null ? null : new LinkedHashSet<>(Arrays.asList((String[]) locks.getArray())));
        job.setRequestInfo(rs.getString("request_info"));
        job.setResultInfo(rs.getString("result_info"));
        return job;
    }

    private static LocalDateTime toLocal(Timestamp timestamp) {
        return timestamp == null ? null : timestamp.toLocalDateTime();
    }
}
