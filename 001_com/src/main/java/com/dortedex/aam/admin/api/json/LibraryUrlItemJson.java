/*
 * Pairs a library item id with a URL and tracks which of the two were set, so isDirtyField can
 * tell partial input from full input.
 */
package com.dortedex.aam.admin.api.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.EnumSet;

import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@EqualsAndHashCode
@JsonInclude(JsonInclude.Include.NON_NULL)
public class LibraryUrlItemJson {
	/**
	 * Boxed so it can be null; with the class-level NON_NULL setting, a null id or url is left out
	 * of the written JSON.
	 */
	Integer libItemId;
	String url;

	@JsonIgnore
	@EqualsAndHashCode.Exclude
	private EnumSet<Fields> dirtyFields = EnumSet.noneOf(Fields.class);

	@JsonIgnore
	public boolean isDirtyField(Fields field) {
		return dirtyFields.contains(field);
	}

	public void setLibItemId(Integer libItemId) {
		dirtyFields.add(Fields.libItemId);
		this.libItemId = libItemId;
	}

	public void setUrl(String url) {
		dirtyFields.add(Fields.url);
		this.url = url;
	}

	public enum Fields {
		libItemId,
		url
	}
}
