/*
 * Reads and writes links between zones and device accessories through three relations built once
 * per bean. One is plain, for save and delete. One loads the accessory, its device and discovered
 * device. One loads the zone.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamDev;
import com.dortedex.aam.admin.db.model.sub.AamDevAccessory;
import com.dortedex.aam.admin.db.model.sub.AamDisDev;
import com.dortedex.aam.admin.db.model.sub.AamZone;
import com.dortedex.aam.admin.db.model.sub.AamZoneAccessory;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;
import cz.nn.nnmapper.ToOne;
import cz.nn.nnmapper.ToOnePrim;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AamZoneAccessoryDaoImpl implements AamZoneAccessoryDao {

	@Autowired
	private DSConf dsConf;

	Relation<AamZoneAccessory> relation = new Relation<>(AamZoneAccessory.class);

	/**
	 * The aliases ada, ad and add must match the join clauses written in getByZone.
	 */
	Relation<AamZoneAccessory> relationAccessory = new Relation<>(AamZoneAccessory.class)
			.withAlias("aza")
			.withJoins(
					new ToOnePrim<>(AamDevAccessory.class).withAlias("ada").withJoins(
							new ToOnePrim<>(AamDev.class).withAlias("ad"). withJoins(
								new ToOne<>(AamDisDev.class).withAlias("add")
							)
					)
			);

	Relation<AamZoneAccessory> relationZone = new Relation<>(AamZoneAccessory.class)
			.withAlias("aza")
			.withJoins(new ToOnePrim<>(AamZone.class).withAlias("az"));

	@Override
	public List<AamZoneAccessory> getByZone(Integer zoneId) {
		// The accessory join is inner, so links without an accessory drop out. The device and
		// discovered device are left joins, matched on devid and stringid, so links still return
		// when these are absent.
		return relationAccessory.selectMany(dsConf, 
				" join aam_dev_accessory ada"
						+ " on aza.accessoryid = ada.id " +
						" left join aam_dev ad " +
						"on ad.id=ada.devid "+
						"left join aam_dis_dev add "+
						"on add.stringid=ad.stringid "+
						 "" +
								"where aza.zoneid = :zoneId ", 
				Map.of("zoneId", zoneId));
	}

	@Override
	public void save(AamZoneAccessory aamZoneAccessory) {
		relation.save(dsConf, aamZoneAccessory);
	}

	@Override
	public void delete(Integer id) {
		relation.deleteOneById(dsConf, id);
	}

	/**
	 * Links of the listed accessories, each with its zone loaded.
	 */
	@Override
	public List<AamZoneAccessory> listByAccessoryIds(List<Integer> accessoryIds) {
		// Each link comes back with its zone, which is joined on zoneid.
		return relationZone.selectMany(dsConf,
				" join aam_zone az on az.id = aza.zoneid where aza.accessoryid in (:accessoryIds)",
				Map.of("accessoryIds", accessoryIds));
	}
}
