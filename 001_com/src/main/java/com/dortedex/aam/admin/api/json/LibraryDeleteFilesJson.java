/*
 * Request body for deleting library files that records which of its two properties were supplied,
 * one entry per setter call, queried through isDirtyField.
 */
package com.dortedex.aam.admin.api.json;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.EnumSet;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@EqualsAndHashCode
public class LibraryDeleteFilesJson {
	List<String> libPaths;
	/**
	 * A primitive, so an absent value reads as false; only isDirtyField(Fields.forced) tells that
	 * apart from an explicit false.
	 */
	boolean forced;

	@JsonIgnore
	@EqualsAndHashCode.Exclude
	private EnumSet<Fields> dirtyFields = EnumSet.noneOf(Fields.class);

	@JsonIgnore
	public boolean isDirtyField(Fields field) {
		return dirtyFields.contains(field);
	}

	public void setLibPaths(List<String> libPaths) {
		dirtyFields.add(Fields.libPaths);
		this.libPaths = libPaths;
	}

	public void setForced(boolean forced) {
		dirtyFields.add(Fields.forced);
		this.forced = forced;
	}

	public enum Fields {
		libPaths,
		forced
	}
}
