/*
 * JSON body of one key function. Every field except priority is a JsonNullable, so a patch can
 * tell an explicit null from a key that was left out. These fields have no undefined default, so
 * an instance built with new holds Java null until each one is set.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.sipmic;

import com.dortedex.aam.admin.api.json.LibraryItemJson;
import com.dortedex.aam.admin.api.json.SourcePriorityGroup;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.openapitools.jackson.nullable.JsonNullable;

/**
 * Function of one SIP MIC key. Which fields apply depends on the type: CALL_TO_ZONE and TALKBACK
 * use sourceId; PLAY_CLIP uses sourceId, zoneId and priority; SINGLE_FILE uses libraryItem,
 * zoneId and priority.
 */
@Getter
@Setter
@NoArgsConstructor
public class SipMicFuncJson {

    @Schema(implementation = String.class, example = "Call zone 1", description = "Name of the function")
    private JsonNullable<String> name;

    @Schema(implementation = Boolean.class, example = "true", description = "Function enabled/disabled")
    private JsonNullable<Boolean> enabled;

    /**
     * The type decides which of the fields below are read; the others may stay unset.
     */
    @Schema(implementation = SipMicFuncType.class, example = "CALL_TO_ZONE", description = "Type of the function")
    private JsonNullable<SipMicFuncType> type;

    @Schema(implementation = Integer.class, example = "1", description = "ID of source")
    private JsonNullable<Integer> sourceId;

    @Schema(implementation = Integer.class, example = "2", description = "ID of zone")
    private JsonNullable<Integer> zoneId;

    @Schema(implementation = LibraryItemJson.class, description = "Library file to play")
    private JsonNullable<LibraryItemJson> libraryItem;

    /**
     * A plain field, so an absent key and an explicit null both leave it null. It cannot carry the
     * undefined-versus-null distinction that the other fields carry.
     */
    @Schema(example = "LOW", description = "Priority group, LOW when not given")
    private SourcePriorityGroup priority;
}
