/*
 * Links a playlist item id to a library file id and records which of the two setters have run, for
 * isDirtyField to report.
 */
package com.dortedex.aam.admin.api.json;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.EnumSet;

import lombok.Getter;

@Getter
public class PlaylistItemBitJson {
	private Integer id;
	@Schema(example = "1", description = "Id of file as stored in library")
	private Integer libraryItemId;

	/**
	 * Kept out of JSON by JsonIgnore; with no equals override in this class, two instances compare
	 * by identity, whatever this set holds.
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

	public void setLibraryItemId(Integer libraryItemId) {
		dirtyFields.add(Fields.libraryItemId);
		this.libraryItemId = libraryItemId;
	}

	public enum Fields {
		id,
		libraryItemId
	}
}
