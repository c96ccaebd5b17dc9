/*
 * Search parameters for a library lookup that mark each property dirty when its setter runs, so
 * callers can tell supplied values from defaults through isDirtyField.
 */
package com.dortedex.aam.admin.api.json;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.EnumSet;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.hibernate.validator.constraints.Range;

@Getter
@EqualsAndHashCode
public class LibrarySearchJson {

	String libraryPath;
	String pattern;
	boolean ignoreCase;
	/**
	 * Checked only when Bean Validation runs on this object: a depth outside 1 to 10, including
	 * the default 0 left when the property is never set, is reported as a violation.
	 */
	@Range(min = 1, max = 10)
	int maxDepth;

	@JsonIgnore
	@EqualsAndHashCode.Exclude
	private EnumSet<Fields> dirtyFields = EnumSet.noneOf(Fields.class);

	@JsonIgnore
	public boolean isDirtyField(Fields field) {
		return dirtyFields.contains(field);
	}

	public void setLibraryPath(String libraryPath) {
		dirtyFields.add(Fields.libraryPath);
		this.libraryPath = libraryPath;
	}

	public void setPattern(String pattern) {
		dirtyFields.add(Fields.pattern);
		this.pattern = pattern;
	}

	public void setIgnoreCase(boolean ignoreCase) {
		dirtyFields.add(Fields.ignoreCase);
		this.ignoreCase = ignoreCase;
	}

	public void setMaxDepth(int maxDepth) {
		dirtyFields.add(Fields.maxDepth);
		this.maxDepth = maxDepth;
	}

	public enum Fields {
		libraryPath,
		pattern,
		ignoreCase,
		maxDepth
	}
}
