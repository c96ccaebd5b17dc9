/*
 * Network media source row with its played entries and a preferred-quality code that the accessors
 * below convert to and from MediaENetSourceQuality. The entries list starts empty, not null, and
 * gains rows whose sourceid equals this source's id.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.MediaNetSourceBase;

import cz.nn.common.persistence.enums.EnumConverterBase;
import cz.nn.netspeaker.common.gen.enums.MediaENetSourceQuality;
import cz.nn.nnmapper.Assoc;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class MediaNetSource extends MediaNetSourceBase {

	/**
	 * Filled by the engine while the stream plays, so a non-empty list means "played".
	 */
	@Assoc(fkThere = "sourceid=id")
	protected List<MediaNetSourceEntry> entries = new ArrayList<>();

	/**
	 * Creates a converter on each call and maps the stored prefquality code to its constant.
	 */
	public MediaENetSourceQuality getPrefqualityEnum() {
		EnumConverterBase<MediaENetSourceQuality> enumConverterBase = new EnumConverterBase<MediaENetSourceQuality>(
				MediaENetSourceQuality.class);
		return enumConverterBase.convertToEntityAttribute(this.prefquality);
	}

	/**
	 * A null quality clears prefquality; any other value stores its code, so the getter returns
	 * the same constant.
	 */
	public void setPrefqualityEnum(MediaENetSourceQuality quality) {
		this.prefquality = quality == null ? null : quality.getCode();
	}
}
