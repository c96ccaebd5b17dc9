/*
 * Binds a hardware media endpoint to a node instance, with both rows reached through this row's
 * own endpointid and nodeid columns.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.MediaHwEndpointBindBase;

import cz.nn.nnmapper.Assoc;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class MediaHwEndpointBind extends MediaHwEndpointBindBase {

	@Assoc(fkHere = "endpointid")
	protected MediaHwEndpoint mediaHwEndpoint;

	@Assoc(fkHere = "nodeid")
	protected DbItfInstances dbItfInstances;
}
