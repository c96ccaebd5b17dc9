/*
 * Carries the licence state for JSON: where it comes from, its status, expiry, remaining hours and
 * an OEM flag. The boxed Integer and Boolean fields can be null, so absent values stay
 * distinguishable from zero and false.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.globalsettings;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateTimeDeserializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateTimeSerializer;

import cz.nn.netspeaker.common.gen.enums.LicESourceType;
import cz.nn.netspeaker.common.gen.enums.LicEState;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class LicenseStateJson {

	private LicESourceType stateType;
	private LicEState stateStatus;
	/**
	 * Expiry is sent as a local ISO string to whole seconds, with no zone or fraction.
	 */
	@JsonDeserialize(using = LocalDateTimeDeserializer.class)
	@JsonSerialize(using = LocalDateTimeSerializer.class)
	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss")
	private LocalDateTime validTo;
	private Integer remainingHours;
	private Boolean oem;

}
