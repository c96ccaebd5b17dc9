/*
 * A job record exchanged as JSON in which each setter logs its field in a dirty set, so callers
 * can ask isDirtyField whether a value was actually supplied. Jackson calls a setter only for
 * properties present in the input, so a property sent as null is marked dirty while an omitted one
 * is not.
 */
package com.dortedex.aam.admin.api.json;

import com.dortedex.aam.admin.util.AsyncJobStatus;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.EnumSet;
import java.util.Set;
import java.util.UUID;

import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@EqualsAndHashCode
public class JobJson {
	private UUID id;
	private String createdAt;
	private String modifiedAt;
	private String expireIn;
	private AsyncJobStatus status;
	private boolean active;
	/**
	 * Boxed, unlike active, so it can stay null. For the primitive active, a false from the getter
	 * cannot show by itself whether it was set; the dirty set answers that.
	 */
	private Boolean cancel;
	private String operation;
	private Set<String> locks;
	private JsonNode requestInfo;
	private JsonNode resultInfo;

	/**
	 * Kept out of JSON and out of equals and hashCode, so two jobs with equal values compare equal
	 * whichever setters ran.
	 */
	@JsonIgnore
	@EqualsAndHashCode.Exclude
	private EnumSet<Fields> dirtyFields = EnumSet.noneOf(Fields.class);

	@JsonIgnore
	public boolean isDirtyField(Fields field) {
		return dirtyFields.contains(field);
	}

	public void setId(UUID id) {
		dirtyFields.add(Fields.id);
		this.id = id;
	}

	public void setCreatedAt(String createdAt) {
		dirtyFields.add(Fields.createdAt);
		this.createdAt = createdAt;
	}

	public void setModifiedAt(String modifiedAt) {
		dirtyFields.add(Fields.modifiedAt);
		this.modifiedAt = modifiedAt;
	}

	public void setExpireIn(String expireIn) {
		dirtyFields.add(Fields.expireIn);
		this.expireIn = expireIn;
	}

	public void setStatus(AsyncJobStatus status) {
		dirtyFields.add(Fields.status);
		this.status = status;
	}

	public void setActive(boolean active) {
		dirtyFields.add(Fields.active);
		this.active = active;
	}

	public void setCancel(Boolean cancel) {
		dirtyFields.add(Fields.cancel);
		this.cancel = cancel;
	}

	public void setOperation(String operation) {
		dirtyFields.add(Fields.operation);
		this.operation = operation;
	}

	public void setLocks(Set<String> locks) {
		dirtyFields.add(Fields.locks);
		this.locks = locks;
	}

	public void setRequestInfo(JsonNode requestInfo) {
		dirtyFields.add(Fields.requestInfo);
		this.requestInfo = requestInfo;
	}

	public void setResultInfo(JsonNode resultInfo) {
		dirtyFields.add(Fields.resultInfo);
		this.resultInfo = resultInfo;
	}

	public enum Fields {
		id,
		createdAt,
		modifiedAt,
		expireIn,
		status,
		active,
		cancel,
		operation,
		locks,
		requestInfo,
		resultInfo
	}
}
