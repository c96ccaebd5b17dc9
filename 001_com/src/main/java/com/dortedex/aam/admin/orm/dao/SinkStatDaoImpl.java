/*
 * Reads and resets per-sink playback statistics in aam_dev_sink_stat, and gathers each sink's
 * device status and current source for a zone or for an explicit list of sinks. Both reset methods
 * share buildSetClause, which turns the requested flags into a SET list that writes 0 to each
 * chosen counter. They then run it through RsCommand, either for one sink or for every row. Single
 * and bulk reads use the Relation mapper. The operational-API queries use the
 * NamedParameterJdbcTemplate and map each row through mapOpApiStats.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.api.json.ResetSinkstatJson;
import com.dortedex.aam.admin.db.model.sub.AamDevSinkStat;
import com.dortedex.aam.admin.util.EnumAUtil;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamPropType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamStatus;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;
import cz.nn.nnmapper.RsCommand;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;

@Component
public class SinkStatDaoImpl implements SinkStatDao
{
	@Autowired
	private DSConf dsConf;

	@Autowired
	private NamedParameterJdbcTemplate jdbc;

	/**
	 * One row of the operational-API query: the sink, plus the device, device status, source,
	 * priority and object columns, any of which the left joins may leave null.
	 */
	@Getter
	public static class OpApiStats
	{
		private int sinkId;
		private Integer deviceId;
		private Integer deviceStatus;
		private Integer sourceId;
		private Integer priority;
		private Integer objectType;
		private Integer objectId;

		public NetspkEAamPropType getObjectTypeEnum()
		{
			return EnumAUtil.getEnum(NetspkEAamPropType.class, objectType);
		}

		/**
		 * A sink with no device does not count as offline. A device counts as offline when its
		 * status is OFFLINE or when EnumAUtil resolves its status code to null.
		 */
		public boolean isDeviceOffline()
		{
			if (deviceId == null)
				return false;
			NetspkEAamStatus status = EnumAUtil.getEnum(NetspkEAamStatus.class, deviceStatus);
			return status == null || status == NetspkEAamStatus.OFFLINE;
		}
	}

	@Override
	public void resetSinkstat(Integer sinkId, ResetSinkstatJson resetSinkstatJson)
	{
		String sql = "update aam_dev_sink_stat set ";
		Map<String, Object> paramsMap = new HashMap<>();

		SqlAndParams sqlAndParams = buildSetClause(resetSinkstatJson);
		// With no flag set there is nothing to write, so no UPDATE runs. Without this check the
		// statement would end in "set  where", which is not valid SQL.
		if (sqlAndParams.params.size() == 0)
			return;
		sql += sqlAndParams.sql;
		paramsMap.putAll(sqlAndParams.params);

		sql += " where sinkid=:sinkid";
		paramsMap.put("sinkid", sinkId);
		RsCommand.execute(dsConf, sql, paramsMap);
	}

	/**
	 * Builds the same SET list as resetSinkstat but adds no WHERE clause, so the chosen counters
	 * are zeroed in every row of the table.
	 */
	@Override
	public void resetAllSinkstats(ResetSinkstatJson resetSinkstatJson)
	{
		String sql = "update aam_dev_sink_stat set ";
		Map<String, Object> paramsMap = new HashMap<>();

		SqlAndParams sqlAndParams = buildSetClause(resetSinkstatJson);
		if (sqlAndParams.params.size() == 0)
			return;
		sql += sqlAndParams.sql;
		paramsMap.putAll(sqlAndParams.params);

		RsCommand.execute(dsConf, sql, paramsMap);
	}

	/**
	 * Example: with resetAvrDelay and resetLost set, this builds ", avrdelay=:avrdelay,
	 * lost=:lost" with params avrdelay=0 and lost=0. Dropping the first character leaves "
	 * avrdelay=:avrdelay, lost=:lost". Columns always appear in the fixed order of these checks.
	 */
	private SqlAndParams buildSetClause( ResetSinkstatJson resetSinkstatJson)
	{
		String sql = "";
		Map<String, Object> params = new HashMap<>();
		if (resetSinkstatJson.isResetAvrDelay()) {
			sql += ", avrdelay=:avrdelay";
			params.put("avrdelay", 0);
		}
		if (resetSinkstatJson.isResetCorrection()) {
			sql += ", correction=:correction";
			params.put("correction", 0);
		}
		if (resetSinkstatJson.isResetOverrun()) {
			sql += ", overrun=:overrun";
			params.put("overrun", 0);
		}
		if (resetSinkstatJson.isResetLost()) {
			sql += ", lost=:lost";
			params.put("lost", 0);
		}
		if (resetSinkstatJson.isResetResync()) {
			sql += ", resync=:resync";
			params.put("resync", 0);
		}
		if (resetSinkstatJson.isResetRx()) {
			sql += ", rx=:rx";
			params.put("rx", 0);
		}
		if (resetSinkstatJson.isResetUnderrun()) {
			sql += ", underrun=:underrun";
			params.put("underrun", 0);
		}

		// Each fragment starts with a comma, so the first character is removed. An empty string is
		// left as is and, together with the empty map, signals that nothing was requested.
		if (sql.length() > 0) {
			sql = sql.substring(1);
		}

		return new SqlAndParams(sql, params);
	}

	static class SqlAndParams
	{
		public String sql;
		public Map<String, Object> params;

		public SqlAndParams(String sql, Map<String, Object> params)
		{
			this.sql = sql;
			this.params = params;
		}
	}

	@Override
	public AamDevSinkStat getSinkstat(Integer sinkId)
	{
		Relation<AamDevSinkStat> relation = new Relation<>(AamDevSinkStat.class);
		AamDevSinkStat aamDevSinkStat = relation.loadOneById(dsConf, sinkId);
		return aamDevSinkStat;
	}

	@Override
	public List<AamDevSinkStat> getSinkstats()
	{
		Relation<AamDevSinkStat> relation = new Relation<>(AamDevSinkStat.class);
		List<AamDevSinkStat> sinkstats = relation.loadManyAll(dsConf);
		return sinkstats;
	}

	/**
	 * Returns null for an SQL NULL instead of 0, so a missing device or source can be told apart
	 * from an id of 0.
	 */
	public static Integer getInteger(ResultSet rs, String strColName) throws SQLException
	{
		int nValue = rs.getInt(strColName);
		return rs.wasNull() ? null : nValue; // wasNull is needed because getInt returns 0 for SQL NULL
	}

	private static OpApiStats mapOpApiStats(ResultSet rs, int rowNum) throws SQLException
	{
		OpApiStats result = new OpApiStats();
		// sinkid comes from the driving function or array rather than from a join, so it is read
		// as a primitive.
		result.sinkId = rs.getInt("sinkid");
		result.deviceId = getInteger(rs, "devid");
		result.deviceStatus = getInteger(rs, "devstatus");
		result.sourceId = getInteger(rs, "sourceid");
		result.priority = getInteger(rs, "priority");
		result.objectType = getInteger(rs, "objecttype");
		result.objectId = getInteger(rs, "objectid");

		return result;
	}

	@Override
	public List<OpApiStats> getOpApiStats(int zoneId)
	{
		// The zone function supplies the sink ids. Every join is a left join, so each sink appears
		// even without a device, discovery record, stat row, source or property, and those columns
		// are then null.
		String sqlZone = "select f.sinkid, s.devid, dd.status as devstatus, adss.sourceid, aps.priority, ap.objecttype, ap.objectid from nnf_AAM_GET_ZONE_SINK_Q1(:id) as f\n" +
				"left join aam_dev_sink s on f.sinkid=s.id\n" +
				"left join aam_dev d on s.devid=d.id\n" +
				"left join aam_dis_dev dd on d.stringid=dd.stringid\n" +
				"left join aam_dev_sink_stat adss on f.sinkid=adss.sinkid\n" +
				"left join aam_prop_source as aps on aps.sourceid=adss.sourceid\n" +
				"left join aam_prop as ap on ap.id=adss.propid\n";

		Map<String, Integer> paramsZone = Map.of("id", zoneId);
		return jdbc.query(sqlZone, paramsZone, SinkStatDaoImpl::mapOpApiStats);
	}

	@Override
	public List<OpApiStats> getOpApiStats(List<Integer> sinkIds)
	{
		// unnest expands the bound array into one row per id. Duplicate ids therefore yield
		// duplicate rows, and an empty list yields no rows. The joins match the zone query.
		String sqlZone = "select f.sinkid, s.devid, dd.status as devstatus, adss.sourceid, aps.priority, ap.objecttype, ap.objectid from unnest(:sinkIds::int[]) as f(sinkid)\n" +
				"left join aam_dev_sink s on f.sinkid=s.id\n" +
				"left join aam_dev d on s.devid=d.id\n" +
				"left join aam_dis_dev dd on d.stringid=dd.stringid\n" +
				"left join aam_dev_sink_stat adss on f.sinkid=adss.sinkid\n" +
				"left join aam_prop_source as aps on aps.sourceid=adss.sourceid\n" +
				"left join aam_prop as ap on ap.id=adss.propid\n";

		// The list is bound as a single JDBC array, so the int[] cast in the SQL receives one
		// parameter rather than an expanded value list.
		MapSqlParameterSource paramsZone = new MapSqlParameterSource()
				.addValue("sinkIds", sinkIds.toArray(new Integer[0]), Types.ARRAY);
		return jdbc.query(sqlZone, paramsZone, SinkStatDaoImpl::mapOpApiStats);
	}

}
