/*
 * Response model for one audio file in the operational API, built with the Lombok builder by
 * AudioFilesService and described for OpenAPI by the Schema annotations.
 */
package com.dortedex.aam.admin.operationalapi.audiofiles;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Builder
@Getter
@Setter
@Schema(description = "Audio files object")
public class AudioFiles {
	/**
	 * Holds the numeric library item id written as text.
	 */
	@Schema(description = "Unique audio file id",
			example = "156", 
			requiredMode = Schema.RequiredMode.REQUIRED)
	String id;
	@Schema(description = "File name or nice name for the audio file",
			example = "Closing announcement.mp3", 
			requiredMode = Schema.RequiredMode.REQUIRED)
	String name;
	/**
	 * Seconds with millisecond precision, taken from the item duration divided by 1000.
	 */
	@Schema(description = "Audio length in seconds",
			example = "35.613", 
			requiredMode = Schema.RequiredMode.REQUIRED)
	Double length;
	@Schema(description = "Optional folder information for the audio file",
			example = "/Closing/", 
			requiredMode = Schema.RequiredMode.NOT_REQUIRED)
	String path;
	@Schema(description = "The library containing the audio file",
			example = "Announcement",
			allowableValues = {"Announcement", "Music"},
			requiredMode = Schema.RequiredMode.REQUIRED)
	String library;
}
