/*
 * Reads and writes AamDevSource rows through the nnmapper Relation API against the data source in
 * dsConf. Most lookups build a Relation tree of joined types whose aliases must match those in a
 * hand-written SQL join string, so the mapper can fill the nested objects. The list methods append
 * optional where clauses and named parameters, then pass the relation, join text and parameters to
 * PostgresPageUtil for paging and sorting. Saving fills a missing device id with the private
 * leader device from AamDevDao. Two static tables record which input types each device type offers
 * and whether an input type supports power, and the check methods answer from them.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamCategory;
import com.dortedex.aam.admin.db.model.sub.AamDev;
import com.dortedex.aam.admin.db.model.sub.AamDevAccessoryControl;
import com.dortedex.aam.admin.db.model.sub.AamDevSource;
import com.dortedex.aam.admin.db.model.sub.AamDevSourceInput;
import com.dortedex.aam.admin.db.model.sub.AamPlaylist;
import com.dortedex.aam.admin.db.model.sub.AamProp;
import com.dortedex.aam.admin.db.model.sub.AamPropSource;
import com.dortedex.aam.admin.db.model.sub.AamRtpSource;
import com.dortedex.aam.admin.db.model.sub.AamRtpSourcePt;
import com.dortedex.aam.admin.db.model.sub.CctRoutersNumber;
import com.dortedex.aam.admin.db.model.sub.CctUsers;
import com.dortedex.aam.admin.db.model.sub.MediaNetSource;
import com.dortedex.aam.admin.db.model.sub.MediaNetSourceEntry;
import com.dortedex.aam.admin.util.ObjectFilter;
import com.google.common.collect.ImmutableMap;

import cz.nn.netspeaker.common.gen.enums.CcEDestType;
import cz.nn.netspeaker.common.gen.enums.DbitfESchedulerType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamControlType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamDevType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamInputType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamPropType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceType;
import cz.nn.nnmapper.AppendableQuery;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;
import cz.nn.nnmapper.SimpleQuery;
import cz.nn.nnmapper.ToMany;
import cz.nn.nnmapper.ToOne;
import cz.nn.nnmapper.ToOnePrim;
import cz.nn.nnmapper.pagingsorting.PostgresPageUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Component;

@Component
public class AamDevSourceDaoImpl implements AamDevSourceDao {

	/**
	 * Sort property to column map passed to PostgresPageUtil by getAamDevSources, so name is the
	 * only sort key listed there.
	 */
	public static final Map<String, String> ALLOWED_SORT_COLUMNS = Map.of("name", "name");

	/**
	 * Input types offered per device type; getInputs returns these lists and checkCorrectInputType
	 * tests membership. Guava's ofEntries throws at class load on a duplicate key, so each device
	 * type may appear only once.
	 */
	public static final Map<NetspkEAamDevType, List<NetspkEAamInputType>> devicesWithSources = ImmutableMap.ofEntries(
			Map.entry(NetspkEAamDevType.C1004_E, List.of(NetspkEAamInputType.INTERNAL_MIC)),
			Map.entry(NetspkEAamDevType.C1410, List.of(NetspkEAamInputType.INTERNAL_MIC)),
			Map.entry(NetspkEAamDevType.C1410_MK_II, List.of(NetspkEAamInputType.INTERNAL_MIC)),
			Map.entry(NetspkEAamDevType.C2005, List.of(NetspkEAamInputType.INTERNAL_MIC)),

			Map.entry(NetspkEAamDevType.C1211_E, List.of(NetspkEAamInputType.LINE, NetspkEAamInputType.INTERNAL_MIC, NetspkEAamInputType.MIC)),
			Map.entry(NetspkEAamDevType.C1511, List.of(NetspkEAamInputType.LINE, NetspkEAamInputType.INTERNAL_MIC, NetspkEAamInputType.MIC)),
			Map.entry(NetspkEAamDevType.C1510, List.of(NetspkEAamInputType.LINE, NetspkEAamInputType.INTERNAL_MIC, NetspkEAamInputType.MIC)),
			Map.entry(NetspkEAamDevType.C1210_E, List.of(NetspkEAamInputType.LINE, NetspkEAamInputType.INTERNAL_MIC, NetspkEAamInputType.MIC)),

			Map.entry(NetspkEAamDevType.C3003_E, List.of(NetspkEAamInputType.INTERNAL_MIC)),
			Map.entry(NetspkEAamDevType.C1310_E, List.of(NetspkEAamInputType.INTERNAL_MIC)),
			Map.entry(NetspkEAamDevType.C1310_E_MK_II, List.of(NetspkEAamInputType.INTERNAL_MIC)),
			Map.entry(NetspkEAamDevType.C8033, List.of(NetspkEAamInputType.LINE, NetspkEAamInputType.MIC)),
			Map.entry(NetspkEAamDevType.C8110, List.of(NetspkEAamInputType.LINE, NetspkEAamInputType.MIC)),
			Map.entry(NetspkEAamDevType.C8210, List.of(NetspkEAamInputType.LINE, NetspkEAamInputType.MIC)),

			Map.entry(NetspkEAamDevType.D3110, List.of(NetspkEAamInputType.DIGITAL_INPUT, NetspkEAamInputType.UNBALANCED_LINE, NetspkEAamInputType.BALANCED_LINE, NetspkEAamInputType.UNBALANCED_MIC, NetspkEAamInputType.BALANCED_MIC)),
			Map.entry(NetspkEAamDevType.C1610_VE, List.of(NetspkEAamInputType.LINE, NetspkEAamInputType.INTERNAL_MIC, NetspkEAamInputType.MIC)),

			Map.entry(NetspkEAamDevType.C1110_E, List.of(NetspkEAamInputType.LINE, NetspkEAamInputType.INTERNAL_MIC, NetspkEAamInputType.MIC)),
			Map.entry(NetspkEAamDevType.C1111_E, List.of(NetspkEAamInputType.LINE, NetspkEAamInputType.INTERNAL_MIC, NetspkEAamInputType.MIC)),

			Map.entry(NetspkEAamDevType.XC1311, List.of(NetspkEAamInputType.INTERNAL_MIC)),
			Map.entry(NetspkEAamDevType.Q9307_LV, List.of(NetspkEAamInputType.INTERNAL_MIC)));


	/**
	 * Whether an input type can take power; checkCorrectPowerOption rejects a power request for
	 * inputs mapped to false. Map.of likewise fails on duplicate keys.
	 */
	public static final Map<NetspkEAamInputType, Boolean> inputWithPower = Map.of(
			NetspkEAamInputType.LINE, false,
			NetspkEAamInputType.INTERNAL_MIC, false,
			NetspkEAamInputType.MIC, true,
			NetspkEAamInputType.DIGITAL_INPUT, true,
			NetspkEAamInputType.BALANCED_LINE, false,
			NetspkEAamInputType.UNBALANCED_LINE, false,
			NetspkEAamInputType.BALANCED_MIC, true,
			NetspkEAamInputType.UNBALANCED_MIC, true);

	/**
	 * Join-free relation shared by the id and single-field loads and by delete; these fill only
	 * the source's own columns.
	 */
	private static final Relation<AamDevSource> simpleRelation = new Relation<>(AamDevSource.class);

	/**
	 * Join tree for getAamDevSourcesFiltered; every alias here must match an alias in DEEPJOINS.
	 * The aps and adac branches are ToMany, so one source can span several result rows.
	 */
	private static final Relation<AamDevSource> deepRelation = new Relation<>(AamDevSource.class).withAlias("ads").withJoins(
			new ToOnePrim<>(AamRtpSource.class).withAlias("ars"),
			new ToOnePrim<>(MediaNetSource.class).withAlias("mns"),
			new ToOnePrim<>(AamPlaylist.class).withAlias("ap"),
			new ToOnePrim<>(CctUsers.class).withAlias("ccu").withJoins(new ToOne<>(CctRoutersNumber.class).withAlias("crn")),
			new ToMany<>(AamPropSource.class).withAlias("aps").withJoins(new ToOnePrim<>(AamProp.class).withAlias("apr"), new ToMany<>(AamDevAccessoryControl.class).withAlias("adac")),
			new ToOnePrim<>(AamCategory.class).withAlias("ac"),
			new ToOnePrim<>(AamDevSourceInput.class).withAlias("adsi")
	);

	/**
	 * propid points into a different table for each source type, so each typed join also tests
	 * ads.type against that type's code. For example, a PLAYLIST source matches only the ap join
	 * and leaves ars, mns, ccu and adsi empty. Paging sources reach their router number through
	 * crn.
	 */
	private static final String DEEPJOINS = " left join aam_rtp_source ars on (ads.propid=ars.id and ads.type=" + NetspkEAamSourceType.RTP.getCode() + ") "
			+ " left join media_net_source mns on (ads.propid=mns.id and ads.type=" + NetspkEAamSourceType.NET_SOURCE.getCode() + ") "
			+ " left join aam_playlist ap on (ads.propid=ap.id and ads.type=" + NetspkEAamSourceType.PLAYLIST.getCode() + ") left join cct_users ccu on (ccu.id=ads.propid and (ads.type=" + NetspkEAamSourceType.PAGING.getCode() + " or ads.type=" + NetspkEAamSourceType.PAGING_2WAY.getCode() + ")) "
			+ " left join cct_routers_number crn on (ccu.id=crn.dest_id and crn.dest_type=" + CcEDestType.USER.getCode() + ") "
			+ " left join aam_prop_source aps on aps.sourceid=ads.id "
			+ " left join aam_prop apr on (aps.propid=apr.id)"
			+ " left join aam_dev_accessory_control adac on (adac.targetid=aps.id and adac.type=" + NetspkEAamControlType.PROP_SOURCE_TRIGGER.getCode() + ") "
			+ " left join aam_category ac on (ads.categoryid = ac.id)"
			+ " left join aam_dev_source_input adsi on (ads.propid = adsi.id and ads.type=" + NetspkEAamSourceType.INPUT.getCode() + ")";

	/**
	 * AND and WHERE join filter clauses: the first clause added gets WHERE and every later one
	 * gets AND.
	 */
	public static final String AND = " and ";

	public static final String WHERE = " where ";

	/**
	 * Data source configuration handed to every Relation and PostgresPageUtil call.
	 */
	@Autowired
	private DSConf dsConf;

	/**
	 * Used only to find the leader device when a source is saved without a device id.
	 */
	@Autowired
	private AamDevDao aamDevDao;

	@Override
	public AamDevSource saveAamDevSource(AamDevSource aamDevSource) {
		// A source saved with no devid is attached to the private leader device before the write,
		// so the stored row always carries a device id.
		if (aamDevSource.getDevid() == null) {
			var aamDevLeader = aamDevDao.getPrivateLeaderDevice();
			aamDevSource.setDevid(aamDevLeader.getId());
		}

		// A new relation is built on each call with the insert-null option; updateAamDevSource
		// uses the update-null option instead.
		Relation<AamDevSource> relation = new Relation<>(AamDevSource.class).withNonInsertableNulls();
		relation.save(dsConf, aamDevSource);

		// Returns the same object that was passed in; it is not reloaded.
		return aamDevSource;
	}

	@Override
	public void deleteAamDevSource(int id) {
		simpleRelation.deleteOneById(dsConf, id);
	}

	@Override
	public AamDevSource getAamDevSource(Integer streamId) {
		// Same joins as deepRelation but built per call; the aliases tie each nested type to the
		// join text below.
		Relation<AamDevSource> relation = new Relation<>(AamDevSource.class).withAlias("ads").withJoins(
				new ToOnePrim<>(AamRtpSource.class).withAlias("ars"),
				new ToOnePrim<>(MediaNetSource.class).withAlias("mns"),
				new ToOnePrim<>(AamPlaylist.class).withAlias("ap"),
				new ToOnePrim<>(CctUsers.class).withAlias("ccu").withJoins(new ToOne<>(CctRoutersNumber.class).withAlias("crn")),
				new ToMany<>(AamPropSource.class).withAlias("aps").withJoins(new ToOnePrim<>(AamProp.class).withAlias("apr"), new ToMany<>(AamDevAccessoryControl.class).withAlias("adac")),
				new ToOnePrim<>(AamCategory.class).withAlias("ac"),
				new ToOnePrim<>(AamDevSourceInput.class).withAlias("adsi")
		);

		// Here the type codes for rtp, playlist, net source and paging are bound as named
		// parameters, while the adac and adsi joins inline their codes; both forms restrict each
		// join to its source type. The trailing where selects one source by id.
		String condition = "left join aam_rtp_source ars on (ads.propid=ars.id and ads.type=:RTP) "
				+ "left join aam_playlist ap on (ads.propid=ap.id and ads.type=:PLAYLIST)"
				+ "left join media_net_source mns on (ads.propid=mns.id and ads.type=:NET_SOURCE) "
				+ "left join cct_users ccu on (ccu.id=ads.propid and (ads.type=:VOIP or ads.type=:VOIP2)) "
				+ "left join cct_routers_number crn on (ccu.id=crn.dest_id and crn.dest_type=:CRN_DEST_TYPE) "
				+ "left join aam_prop_source aps on aps.sourceid=ads.id "
				+ "left join aam_prop apr on (aps.propid=apr.id)"
				+ "left join aam_dev_accessory_control adac on (adac.targetid=aps.id and adac.type=" + NetspkEAamControlType.PROP_SOURCE_TRIGGER.getCode() + ") "
				+ "left join aam_category ac on (ads.categoryid = ac.id)"
				+ "left join aam_dev_source_input adsi on (ads.propid = adsi.id and ads.type=" + NetspkEAamSourceType.INPUT.getCode() + ")"
				+ "where ads.id=:adsId";

		// Supplies one value for each named parameter used in the condition, including adsId.
		AamDevSource aamDevSource = relation.selectOne(dsConf, condition, Map.of("RTP", NetspkEAamSourceType.RTP.getCode(), "PLAYLIST", NetspkEAamSourceType.PLAYLIST.getCode(), "NET_SOURCE", NetspkEAamSourceType.NET_SOURCE.getCode(), "adsId", streamId, "VOIP", NetspkEAamSourceType.PAGING.getCode(), "CRN_DEST_TYPE", CcEDestType.USER.getCode(), "VOIP2", NetspkEAamSourceType.PAGING_2WAY.getCode()));
		return aamDevSource;
	}

	@Override
	public Optional<AamDevSource> findById(Integer id) {
		// Uses the join-free relation, so nested objects stay unset; an absent id gives an empty
		// Optional.
		return simpleRelation.loadOneByIdOpt(dsConf, id);
	}

	@Override
	public AamDevSource getAamDevSourceWithDev(Integer streamId) {
		// Joins only the owning device, so the result carries its AamDev but none of the
		// type-specific objects.
		Relation<AamDevSource> relation = new Relation<>(AamDevSource.class).withAlias("ads").withJoins(
				new ToOnePrim<>(AamDev.class).withAlias("ad")
		);

		String condition = "left join aam_dev ad on (ads.devid=ad.id) "
				+ "where ads.id=:adsId";

		return relation.selectOne(dsConf, condition, Map.of("adsId", streamId));
	}

	@Override
	public Page<AamDevSource> getAamDevSources(Pageable pageable, String query, List<NetspkEAamSourceType> sourceType, NetspkEAamSourceCategory category, Integer zoneId, Integer deviceZoneId, List<Integer> deviceTypeInts, Boolean isBridge) {
		// Extends the deep join tree with the rtp payload types (arsp) and net source entries
		// (mnse), both ToMany.
		Relation<AamDevSource> relation = new Relation<>(AamDevSource.class).withAlias("ads").withJoins(
				new ToOnePrim<>(AamRtpSource.class).withAlias("ars").withJoins(new ToMany<>(AamRtpSourcePt.class).withAlias("arsp")),
				new ToOnePrim<>(AamPlaylist.class).withAlias("ap"),
				new ToOnePrim<>(MediaNetSource.class).withAlias("mns").withJoins(new ToMany<>(MediaNetSourceEntry.class).withAlias("mnse")),
				new ToOnePrim<>(CctUsers.class).withAlias("ccu").withJoins(new ToOne<>(CctRoutersNumber.class).withAlias("crn")),
				new ToMany<>(AamPropSource.class).withAlias("aps").withJoins(new ToOnePrim<>(AamProp.class).withAlias("apr"), new ToMany<>(AamDevAccessoryControl.class).withAlias("adac")),
				new ToOnePrim<>(AamCategory.class).withAlias("ac"),
				new ToOnePrim<>(AamDevSourceInput.class).withAlias("adsi")
		);

		// With a zoneId the aps and apr joins become inner joins, so sources without a prop are
		// dropped and the apr.objectid filter below can apply. For example, zoneId null yields
		// "left join aam_prop_source" and zoneId 5 yields "join aam_prop_source".
		String condition = "left join aam_rtp_source ars on (ads.propid=ars.id and ads.type=:RTP) "
				+ "left join aam_rtp_source_pt arsp on arsp.sourceid=ars.id "
				+ "left join aam_playlist ap on (ads.propid=ap.id and ads.type=:PLAYLIST) "
				+ "left join media_net_source mns on (ads.propid=mns.id and ads.type=:NET_SOURCE) "
				+ "left join media_net_source_entry mnse on mnse.sourceid=mns.id "
				+ "left join cct_users ccu on (ccu.id=ads.propid and (ads.type=:VOIP or ads.type=:VOIP2)) "
				+ "left join cct_routers_number crn on (ccu.id=crn.dest_id and crn.dest_type=:CRN_DEST_TYPE)"
				+ " " + (zoneId == null ? "left" : "") + " join aam_prop_source aps on aps.sourceid=ads.id"
				+ " " + (zoneId == null ? "left" : "") + " join aam_prop apr on (aps.propid=apr.id)"
				+ "left join aam_dev_accessory_control adac on (adac.targetid=aps.id and adac.type=" + NetspkEAamControlType.PROP_SOURCE_TRIGGER.getCode() + ")"
				+ "left join aam_category ac on (ads.categoryid = ac.id)"
				+ "left join aam_dev_source_input adsi on (ads.propid = adsi.id and ads.type=" + NetspkEAamSourceType.INPUT.getCode() + ")"
				+ "left join aam_dev ad on (ads.devid = ad.id)";

		// The device-zone filter reaches the zone through sinks on the same device as the source;
		// these joins are added only when that filter is used.
		if (deviceZoneId != null) {
			condition += " left join aam_dev_sink adsk on (adsk.devid = ads.devid) ";
			condition += " left join aam_zone_sink azs on (azs.sinkid = adsk.id) ";
		}

		// A mutable map, since filters below add their own parameters.
		Map<String, Object> parameters = new HashMap<>();
		parameters.put("RTP", NetspkEAamSourceType.RTP.getCode());
		parameters.put("PLAYLIST", NetspkEAamSourceType.PLAYLIST.getCode());
		parameters.put("NET_SOURCE", NetspkEAamSourceType.NET_SOURCE.getCode());
		parameters.put("VOIP", NetspkEAamSourceType.PAGING.getCode());
		parameters.put("VOIP2", NetspkEAamSourceType.PAGING_2WAY.getCode());
		parameters.put("CRN_DEST_TYPE", CcEDestType.USER.getCode());

		// Tracks whether WHERE has been written; with query and category set the text becomes "
		// where ads.name LIKE :query and  ac.type = :categoryType".
		boolean whereAdded = false;
		if (query != null) {
			condition += " where ads.name LIKE :query";
			// Prefix match: a query of "Hall" binds "Hall%" and matches "Hall A".
			parameters.put("query", query + "%");
			whereAdded = true;
		}

		if (sourceType != null) {
			condition += (whereAdded ? AND : WHERE) + " ads.type in (:type)";
			// Source types are bound as a list of their integer codes for the IN clause.
			parameters.put("type", sourceType.stream().map(NetspkEAamSourceType::getCode).toList());
			whereAdded = true;
		}

		if (category != null) {
			condition += (whereAdded ? AND : WHERE) + " ac.type = :categoryType";
			parameters.put("categoryType", category.getCode());
			whereAdded = true;
		}

		if (zoneId != null) {
			// Keeps sources that have a prop whose objectid equals zoneId, using the inner joins
			// chosen above.
			condition += (whereAdded ? AND : WHERE) + " apr.objectid = :zoneId";
			parameters.put("zoneId", zoneId);
			whereAdded = true;
		}

		if (deviceZoneId != null) {
			// Compares against the zone found through the device's sinks joined above.
			condition += (whereAdded ? AND : WHERE) + " azs.zoneid = :deviceZoneId";
			parameters.put("deviceZoneId", deviceZoneId);
			whereAdded = true;
		}

		if (deviceTypeInts != null) {
			// Device types arrive as raw integer codes and are bound unchanged.
			condition += (whereAdded ? AND : WHERE) + " ad.type in (:deviceTypeInts)";
			parameters.put("deviceTypeInts", deviceTypeInts);
			whereAdded = true;
		}
		if(isBridge != null) {
			// adsi is joined only for INPUT sources, so any non-null isBridge also drops other
			// source types, whose adsi.bridge is null.
			condition += (whereAdded ? AND : WHERE) + " adsi.bridge = :isBridge";
			parameters.put("isBridge", isBridge);
			whereAdded = true;
		}
		// The condition holds both the joins and the where clause, and is applied under the root
		// alias ads.
		Page<AamDevSource> selectPagedResult = PostgresPageUtil.selectPagedResult(dsConf, relation, pageable, ALLOWED_SORT_COLUMNS, "ads", condition, parameters);
		return selectPagedResult;
	}

	@Override
	public Page<AamDevSource> getAamDevSourcesFiltered(Pageable pageable, ObjectFilter filter) {
		// By default the filter joins go from the source's own device to its discovered-device
		// record, its sinks and their zones.
		String additionalFilteringJoins = "  left join aam_dev ad on ad.id = ads.devid left join aam_dis_dev add on add.stringid = ad.stringid left join aam_dev_sink adsk on adsk.devid = ad.id left join aam_zone_sink azs on azs.sinkid = adsk.id left join aam_zone az on azs.zoneid = az.id";

		// two-way paging sources are reached through the sink their prop points at
		for (var e : filter.getParameterMap().entrySet()) {
			// Only parameters whose key starts with ads_type are checked; the value is cast to
			// Integer and compared with the PAGING_2WAY code. The first match replaces the join
			// text and ends the loop.
			if (e.getKey().startsWith("ads_type") && e.getValue() != null && (Integer) e.getValue() == NetspkEAamSourceType.PAGING_2WAY.getCode()) {
				additionalFilteringJoins = "  left join aam_dev_sink adsk on (adsk.id = apr.objectid and apr.objecttype = 3) left join aam_dev ad on ad.id = adsk.devid left join aam_dis_dev add on add.stringid = ad.stringid left join aam_zone_sink azs on azs.sinkid = adsk.id left join aam_zone az on azs.zoneid = az.id";
				break;
			}
		}

		// The where string comes after DEEPJOINS and the extra joins, so it may use any of their
		// aliases. Sorting here accepts source.name and source.sourceType.
		String whereString = filter.getWhereString();
		// Paged by distinct source ids like getAamDevSources, so rows repeated by the joins do not
		// shorten a page; sorted by the source's own columns.
		return PostgresPageUtil.selectPagedResult(dsConf, deepRelation, pageable,
				Map.of("source.name", "name", "source.sourceType", "type"), "ads",
				DEEPJOINS + additionalFilteringJoins + whereString, filter.getParameterMap());
	}

	@Override
	public AamDevSource updateAamDevSource(AamDevSource aamDevSource) {
		// Built per call with the update-null option; like save, it returns the argument itself.
		Relation<AamDevSource> relation = new Relation<>(AamDevSource.class).withNonUpdatableNulls();
		relation.save(dsConf, aamDevSource);

		return aamDevSource;
	}

	@Override
	public List<AamDevSource> getPureSources(Collection<NetspkEAamSourceType> sourceType, Collection<NetspkEAamSourceCategory> category, Integer zoneId, Boolean hasScheduler) {
		// Only the category is mapped as a nested object, under root alias s.
		Relation<AamDevSource> relation = new Relation<>(AamDevSource.class).withAlias("s").withJoins(
				new ToOnePrim<>(AamCategory.class).withAlias("ac")
		);
		// With a zone, the inner joins keep only sources that have a prop whose object is a ZONE
		// with that id, and the query already holds a where clause. Without a zone, only the
		// category join is used before conditions are appended.
		AppendableQuery appendableQuery = zoneId != null
			? new AppendableQuery(
					"join aam_prop_source aps on aps.sourceid=s.id "
						+ "join aam_prop ap on aps.propid=ap.id "
						+ "join aam_zone z on (ap.objecttype=:objectType and ap.objectid=z.id) "
						+ "left join aam_category ac on (s.categoryid = ac.id) "
						+ "where z.id=:zoneId",

					Map.of(
						"objectType", NetspkEAamPropType.ZONE.getCode(),
									"zoneId", zoneId),
						true
					)

			: new AppendableQuery(" left join aam_category ac on (s.categoryid = ac.id)");
		// Unlike category, a non-null but empty sourceType collection is still appended as a
		// condition.
		if (sourceType != null) {
			appendableQuery.appendCondition("s.type in (:type)", Map.of("type", sourceType.stream().map(NetspkEAamSourceType::getCode).toList()));
		}
		// An empty category collection adds no filter, the same as null.
		if (category != null && category.size() > 0) {
			appendableQuery.appendCondition("ac.type in (:categoryType)", Map.of("categoryType", category.stream().map(NetspkEAamSourceCategory::getCode).toList()));
		}
		// Applied only with a zone, since the subqueries refer to aps, which only the zone query
		// joins. True keeps sources whose prop source has a scheduler of type AAM_PROP_SOURCE;
		// false keeps those with none.
		if (hasScheduler != null && zoneId != null) {
			if (hasScheduler) {
				appendableQuery.appendCondition("exists(select 1 from db_itf_schedulers dis where dis.extid=aps.id and type=:schedType)", Map.of("schedType", DbitfESchedulerType.AAM_PROP_SOURCE.getCode()));
			} else {
				appendableQuery.appendCondition("not exists(select 1 from db_itf_schedulers dis where dis.extid=aps.id and type=:schedType)", Map.of("schedType", DbitfESchedulerType.AAM_PROP_SOURCE.getCode()));
			}
		}
		List<AamDevSource> selectMany = relation.selectMany(dsConf, appendableQuery);
		return selectMany;

	}

	@Override
	public boolean isUsedByIntercom(Integer devid) {
		Relation<AamDevSource> sourceRealtion = new Relation<>(AamDevSource.class).withAlias("ads");
		// True when at least one source names this device in monitorid.
		return sourceRealtion.selectCount(dsConf, new SimpleQuery("where ads.monitorid=:devid", Map.of("devid", devid))) > 0;
	}

	@Override
	public List<NetspkEAamInputType> getInputs(NetspkEAamDevType devType) {
		// Returns null for a device type that has no entry.
		return devicesWithSources.get(devType);
	}

	@Override
	public Boolean getAvailablePower(NetspkEAamInputType inputType) {
		// Returns null for an input type that has no entry.
		return inputWithPower.get(inputType);
	}

	@Override
	public boolean checkCorrectPowerOption(Boolean micPower, NetspkEAamInputType inputType) {
		// A null micPower means no power choice was made and is accepted for any input. True
		// requires an input mapped to true, and false is always accepted: MIC with true passes,
		// LINE with true fails.
		if(micPower == null) {
			return true;
		}
		if(micPower) {
			if(!inputWithPower.get(inputType)) return false;
		}
		return true;
	}

	@Override
	public boolean checkCorrectInputType(NetspkEAamDevType devType, NetspkEAamInputType inputType) {
		// The containsKey guard makes unmapped device types return false instead of reading a
		// missing list.
		if(!devicesWithSources.containsKey(devType)) return false;
		return devicesWithSources.get(devType).contains(inputType);
	}

	@Override
	public List<AamDevSource> findSourceByPropId(NetspkEAamSourceType type, Integer propId) {
		Relation<AamDevSource> relation = new Relation<>(AamDevSource.class).withAlias("ads");
		// Matches on the type code and propid together; no joins, so only the source's own columns
		// are filled.
		return relation.loadManyByFields(dsConf, Map.of("type", type.getCode(), "propid", propId));
	}

	@Override
	public List<AamDevSource> findSourceByCategoryId(Integer categoryId) {
		// Plain load of all sources in one category.
		return simpleRelation.loadManyByFields(dsConf, Map.of("categoryid", categoryId));
	}

	@Override
	public List<AamDevSource> findSourceByType(Integer type){
		// Takes the raw integer type code, unlike the enum used elsewhere.
		return simpleRelation.loadManyByFields(dsConf, Map.of("type", type));

	}

	@Override
	public List<AamDevSource> findSourceByDevId(Integer devId){
		Relation<AamDevSource> relation = new Relation<>(AamDevSource.class);
		// A fresh join-free relation, equivalent to simpleRelation, loading every source on the
		// device.
		return relation.loadManyByFields(dsConf, Map.of("devid", devId));
	}

	@Override
	public List<AamDevSource> findByPropIdAndType(Integer mediaNetSourceId, NetspkEAamSourceType type) {
		Relation<AamDevSource> relation = new Relation<>(AamDevSource.class);
		// Matches both propid and the type code, so a propid shared by different source types does
		// not mix results.
		return relation.loadManyByFields(dsConf, Map.of("propid", mediaNetSourceId, "type", type.getCode()));
	}

}
