/*
 * Carries a media hardware entry together with its owning node's id and name. Each setter marks
 * its property dirty so isDirtyField can report which values were supplied.
 */
package com.dortedex.aam.admin.api.json;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.EnumSet;

import lombok.Getter;

/**
 * Media hardware together with the node it belongs to.
 */
@Getter
public class MediaHwJson {
	private Integer id;
	private Integer nodeId;
	private String name;
	private String nodeName;

	/**
	 * Nothing in this class removes entries, so a property stays dirty once set, even when it is
	 * set back to null. The class defines no equals, so instances compare by identity.
	 */
	@JsonIgnore
	private EnumSet<Fields> dirtyFields = EnumSet.noneOf(Fields.class);

	@JsonIgnore
	public boolean isDirtyField(Fields field) {
		return dirtyFields.contains(field);
	}

	public void setId(Integer id) {
		dirtyFields.add(Fields.id);
		this.id = id;
	}

	public void setNodeId(Integer nodeId) {
		dirtyFields.add(Fields.nodeId);
		this.nodeId = nodeId;
	}

	public void setName(String name) {
		dirtyFields.add(Fields.name);
		this.name = name;
	}

	public void setNodeName(String nodeName) {
		dirtyFields.add(Fields.nodeName);
		this.nodeName = nodeName;
	}

	public enum Fields {
		id,
		nodeId,
		name,
		nodeName
	}
}
