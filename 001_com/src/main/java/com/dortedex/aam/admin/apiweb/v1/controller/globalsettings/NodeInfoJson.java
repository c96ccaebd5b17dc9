/*
 * Node entry for the nodes listing: numeric id, name and its assigned interface addresses.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.globalsettings;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class NodeInfoJson {

	private int id;
	private String name;
	private List<NetInterfaceAddrAssignJson> netInterfaceAddrList;

}
