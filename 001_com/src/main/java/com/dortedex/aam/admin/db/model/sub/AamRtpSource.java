/*
 * RTP source model with its payload types and the RTP sink that streams it.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.AamRtpSourceBase;

import cz.nn.nnmapper.Assoc;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class AamRtpSource extends AamRtpSourceBase {

	/**
	 * Every payload type row whose sourceid equals this id; starts as an empty list.
	 */
	@Assoc(fkThere = "sourceid=id")
	protected List<AamRtpSourcePt> payloadTypes = new ArrayList<>();

	/**
	 * The RTP output sink that streams this source (aam_dev_sink.propid, sink type RTP).
	 */
	@Assoc(fkThere = "propid=id")
	protected AamDevSink aamDevSink;
}
