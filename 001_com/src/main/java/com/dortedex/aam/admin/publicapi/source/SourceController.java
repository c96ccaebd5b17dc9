/*
 * Serves the public REST API under /api/v1/sources for audio sources and their nested RTP payload
 * types, playlist items, media hardware links and net-source history. Each endpoint converts the
 * public JSON model into the internal admin model with JsonTransformer, calls SourceService, and
 * converts any result back to the public model. The service field is the only state, so calls are
 * independent of each other. Creates answer 201 with the converted body, updates and deletes
 * answer 204 with no body, and reads answer 200.
 */
package com.dortedex.aam.admin.publicapi.source;

import com.dortedex.aam.admin.publicapi.JsonTransformer;
import com.dortedex.aam.admin.publicapi.ResponseHandler;
import com.dortedex.aam.admin.service.SourceService;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceType;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;
import java.util.stream.Collectors;

import org.springdoc.api.annotations.ParameterObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.web.PageableDefault;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * Every endpoint here is documented as needing the access_token security scheme, and the bean is
 * given an explicit name rather than the default one.
 */
@SecurityRequirement(name = "access_token")
@Tag(name = "Sources", description = "source resource is used to managed all types of audio sources")
@RestController("publicApiSourceController")
@RequestMapping("/api/v1/sources")
public class SourceController {

	/**
	 * All work goes through this injected service, which works only with the internal JSON types,
	 * so every value crossing it is transformed first.
	 */
	@Autowired
	private SourceService sourceService;

	/**
	 * Without paging parameters the request gets page 0 of 30 sources sorted by name, and filters
	 * that are left out arrive as null.
	 */
	@Operation(summary = "A GET request to get list of sources")
	@GetMapping(produces = "application/json")
	public ResponseEntity<List<SourceJson>> getSources(@ParameterObject @PageableDefault(sort = "name", value = 30) Pageable pageable,
			@Parameter(description = "Filter by prefix of name") @RequestParam(value = "query", required = false) String query,
			@Parameter(description = "Filter by source type, supported are RTP, PLAYLIST, NET_SOURCE (so-called internet radio), HW_ENDPOINT, PAGING (so-called sip mic or voip) and INPUT (so-called bridge)") @RequestParam(value = "sourceType", required = false) List<NetspkEAamSourceType> sourceType,
			@Parameter(description = "Filter by category, supported are MUSIC, ADVERTISEMENT, ANNOUNCEMENT, PAGING") @RequestParam(value = "category", required = false) NetspkEAamSourceCategory category,
			@Parameter(description = "Zone id for which to return associated sources.") @RequestParam(value = "zoneId", required = false) Integer zoneId,
			@Parameter(description = "Zone id for which to return sources whose device is associated with zone. Only for INPUT type sources.") @RequestParam(value = "deviceZoneId", required = false) Integer deviceZoneId,
			@Parameter(description = "List of of the device types for which to search sources", example = "C1211-E") @RequestParam(value = "deviceTypes", required = false) List<String> deviceTypes,
			@Parameter(description = "Flag representing whether the source is used as music source") @RequestParam(value = "isBridge", required = false) Boolean isBridge) {

		// The result here is the internal SourceJson page, written with its full name because the
		// unqualified SourceJson in this class is the public one.
		final Page<com.dortedex.aam.admin.api.json.SourceJson> pages = this.sourceService.getSources(pageable, query,
				sourceType, category, zoneId, deviceZoneId, deviceTypes, isBridge);

		// Converts each internal source into the public model, keeping the paging data the headers
		// need.
		final Page<SourceJson> resultPage = JsonTransformer.transformSourcePageToPublic(pages);

		// Hands the converted content, the request pageable and the converted page to
		// ResponseHandler, which builds the 200 response from them.
		return new ResponseHandler().addPaginationHeaders(HttpStatus.OK, resultPage.getContent(), pageable, resultPage);
	}

	@Operation(summary = "A GET request to get a source")
	@GetMapping(value = "{sourceId}", produces = "application/json")
	public ResponseEntity<SourceJson> getSource(@Parameter(description = "ID of the source") @PathVariable Integer sourceId) {

		// The service result is converted straight away, so the client never sees the internal
		// model.
		SourceJson source = JsonTransformer.transformSourceToPublic(this.sourceService.getSource(sourceId));

		return new ResponseEntity<SourceJson>(source, HttpStatus.OK);
	}

	/**
	 * Responds 204 on success; the service decides what happens when the id does not exist.
	 */
	@Operation(summary = "A DELETE request to delete a source")
	@ApiResponses(@ApiResponse(responseCode = "204", description = "Deleted devices"))
	@DeleteMapping("{sourceId}")
	@ResponseStatus(HttpStatus.NO_CONTENT)
	public void deleteSource(@Parameter(description = "ID of the source") @PathVariable Integer sourceId) {
		this.sourceService.deleteSource(sourceId);
	}

	@Operation(summary = "A PUT request to update a source ")
	@PutMapping(value = "{sourceId}", consumes = "application/json")
	@ResponseStatus(HttpStatus.NO_CONTENT)
	public void updateSource(@Parameter(description = "ID of the source") @PathVariable Integer sourceId, @RequestBody SourceJson sourceJson) {
		// The public body is converted before the service sees it, and the path id is passed
		// separately, so the service gets both the id and the new values.
		this.sourceService.updateSource(sourceId, JsonTransformer.transformSourceFromPublic(sourceJson));
	}

	@Operation(summary = "A POST request to create a source")
	@PostMapping(consumes = "application/json", produces = "application/json")
	public ResponseEntity<SourceJson> createSource(@RequestBody SourceJson sourceJson) {
		// Converts the body inward, creates the source, then converts the stored result back, so
		// the response holds what the service returned, not just the request echoed.
		SourceJson createdStreamJson = JsonTransformer.transformSourceToPublic(this.sourceService.createSource(JsonTransformer.transformSourceFromPublic(sourceJson)));
		// Created sources answer 201 rather than the default 200.
		return new ResponseEntity<SourceJson>(createdStreamJson, HttpStatus.CREATED);
	}

	/**
	 * Payload types are addressed by both source id and payload type id, so the service can check
	 * they belong together.
	 */
	@Operation(summary = "A PUT request to update payload type")
	@PutMapping(value = "{sourceId}/rtpPayloads/{payloadTypeId}", consumes = "application/json")
	@ResponseStatus(HttpStatus.NO_CONTENT)
	public void updatePayloadType(
			@Parameter(description = "ID of the source") @PathVariable Integer sourceId,
			@Parameter(description = "ID of the payload type") @PathVariable Integer payloadTypeId,
			@RequestBody RtpPayloadTypeJson payloadTypeJson) {
		// Uses the same inward conversion as creation, so create and update accept the same body
		// shape.
		this.sourceService.updateSourceRtpPayload(sourceId, payloadTypeId, JsonTransformer.transformRtpPayloadTypeFromPublic(payloadTypeJson));
	}

	@Operation(summary = "A DELETE request to delete payload type")
	@DeleteMapping("{sourceId}/rtpPayloads/{payloadTypeId}")
	@ResponseStatus(HttpStatus.NO_CONTENT)
	public void deletePayloadType(
			@Parameter(description = "ID of the source") @PathVariable Integer sourceId,
			@Parameter(description = "ID of the payload type") @PathVariable Integer payloadTypeId) {
		// The service method name differs from the update one (PType rather than RtpPayload), but
		// both take the same pair of ids.
		this.sourceService.deleteSourcePType(sourceId, payloadTypeId);
	}

	@Operation(summary = "A POST request to create payload type")
	@PostMapping(value = "{sourceId}/rtpPayloads", consumes = "application/json", produces = "application/json")
	public ResponseEntity<RtpPayloadTypeJson> createPayloadType(
			@Parameter(description = "ID of the source") @PathVariable Integer sourceId,
			@RequestBody RtpPayloadTypeJson payloadTypeJson) {
		// The parameter is reused to hold the converted result, so after this line it no longer
		// holds the request body.
		payloadTypeJson = JsonTransformer.transformRtpPayloadTypeToPublic(this.sourceService.createSourcePType(sourceId, JsonTransformer.transformRtpPayloadTypeFromPublic(payloadTypeJson)));
		return new ResponseEntity<RtpPayloadTypeJson>(payloadTypeJson, HttpStatus.CREATED);
	}

	@Operation(summary = "A GET request to get a payload type")
	@GetMapping(value = "{sourceId}/rtpPayloads/{payloadTypeId}", produces = "application/json")
	public RtpPayloadTypeJson getSourcePtype(
			@Parameter(description = "ID of the source") @PathVariable Integer sourceId,
			@Parameter(description = "ID of the payload type") @PathVariable Integer payloadTypeId) {
		// Returned bare rather than in a ResponseEntity, so Spring sends it with status 200.
		RtpPayloadTypeJson payloadTypeJson = JsonTransformer.transformRtpPayloadTypeToPublic(this.sourceService.getSourcePType(sourceId, payloadTypeId));
		return payloadTypeJson;
	}

	@Operation(summary = "A GET request to get all payload types")
	@GetMapping(value = "{sourceId}/rtpPayloads", produces = "application/json")
	public List<RtpPayloadTypeJson> getSourcePtypes(
			@Parameter(description = "ID of the source") @PathVariable Integer sourceId) {
		// Fetches every payload type of the source as internal models.
		final List<com.dortedex.aam.admin.api.json.RtpPayloadTypeJson> streamsWeb = this.sourceService.getSourcePTypes(sourceId);
		// A null list from the service stays null instead of being mapped, which leaves the
		// response body empty; any other list is converted item by item in the same order.
		final List<RtpPayloadTypeJson> streams = streamsWeb == null ? null
				: streamsWeb.stream().map(JsonTransformer::transformRtpPayloadTypeToPublic).collect(Collectors.toList());
		return streams;
	}

	@Operation(summary = "A DELETE request for deleting an existing playlist item.")
	@DeleteMapping("{sourceId}/playlistItems/{itemId}")
	@ResponseStatus(HttpStatus.NO_CONTENT)
	public void deletePlaylistItem(
			@Parameter(description = "ID of the source") @PathVariable Integer sourceId,
			@Parameter(description = "ID of playlist item") @PathVariable Integer itemId) {
		// Deletes one item, and the source id scopes which playlist it is taken from.
		this.sourceService.deletePlaylistItem(sourceId, itemId);
	}

	@Operation(summary = "A GET request to get a playlist item.")
	@GetMapping(value = "{sourceId}/playlistItems/{itemId}", produces = "application/json")
	public PlaylistItemJson getPlaylistItem(
			@Parameter(description = "ID of the source") @PathVariable Integer sourceId,
			@Parameter(description = "ID of playlist item") @PathVariable Integer itemId) {
		// Converts to PlaylistItemJson, the fuller item model, while creation uses
		// PlaylistItemBitJson.
		PlaylistItemJson playlistItemJson = JsonTransformer.transformPlaylistItemToPublic(this.sourceService.getPlaylistItem(sourceId, itemId));
		return playlistItemJson;
	}

	@Operation(summary = "A POST request to create a playlist item.")
	@PostMapping(value = "{sourceId}/playlistItems", consumes = "application/json", produces = "application/json")
	public ResponseEntity<PlaylistItemBitJson> addPlaylistItem(
			@Parameter(description = "ID of the source") @PathVariable Integer sourceId,
			@RequestBody PlaylistItemBitJson playlistItemBitJson) {
		// A single item is sent and returned as PlaylistItemBitJson; the returned value is what
		// the service stored, converted back to the public model.
		PlaylistItemBitJson playlistItemShortJsonResp = JsonTransformer.transformPlaylistItemBitToPublic(this.sourceService.addPlaylistItem(sourceId, JsonTransformer.transformPlaylistItemBitFromPublic(playlistItemBitJson)));
		return new ResponseEntity<PlaylistItemBitJson>(playlistItemShortJsonResp, HttpStatus.CREATED);
	}

	/**
	 * Batch creation uses PlaylistItemPackJson, the same pack type that the batch reorder and
	 * batch delete endpoints below take.
	 */
	@Operation(summary = "A POST request to create multiple playlist items.")
	@PostMapping(value = "{sourceId}/playlistBatchItems", consumes = "application/json", produces = "application/json")
	public ResponseEntity<PlaylistItemPackJson> addPlaylistItems(
			@Parameter(description = "ID of the source") @PathVariable Integer sourceId,
			@RequestBody PlaylistItemPackJson playlistItemPackJson) {
		// The whole pack goes to the service in one call, and the parameter is then reused for the
		// converted result.
		playlistItemPackJson = JsonTransformer.transformPlaylistItemPackToPublic(this.sourceService.addPlaylistItems(sourceId, JsonTransformer.transformPlaylistItemPackFromPublic(playlistItemPackJson)));
		return new ResponseEntity<PlaylistItemPackJson>(playlistItemPackJson, HttpStatus.CREATED);
	}

	/**
	 * A PUT on the batch path reorders the items given in the pack rather than changing their
	 * contents.
	 */
	@Operation(summary = "A PUT request to change order of given playlist items")
	@PutMapping(value = "{sourceId}/playlistBatchItems", consumes = "application/json")
	@ResponseStatus(HttpStatus.NO_CONTENT)
	public void updatePlaylistItems(
			@Parameter(description = "ID of the source") @PathVariable Integer sourceId,
			@RequestBody PlaylistItemPackJson playlistItemPackJson) {
		// The order the pack gives is handed to orderPlaylistItems.
		this.sourceService.orderPlaylistItems(sourceId, JsonTransformer.transformPlaylistItemPackFromPublic(playlistItemPackJson));
	}

	/**
	 * This DELETE reads a JSON body, so clients must send the pack of items to remove with the
	 * request.
	 */
	@Operation(summary = "A DELETE request for batch deleting existing items.")
	@DeleteMapping("{sourceId}/playlistBatchItems")
	@ResponseStatus(HttpStatus.NO_CONTENT)
	public void deletePlaylistItems(
			@Parameter(description = "ID of the source") @PathVariable Integer sourceId,
			@RequestBody PlaylistItemPackJson playlistItemPackJson) {
		// Uses the same pack conversion as batch create and reorder.
		this.sourceService.deletePlaylistItems(sourceId, JsonTransformer.transformPlaylistItemPackFromPublic(playlistItemPackJson));
	}

	/**
	 * A PUT with both ids in the path links a media hardware entry to the source; the request body
	 * is not read.
	 */
	@Operation(summary = "A PUT request to add media to source")
	@PutMapping(value = "{sourceId}/mediaHws/{mediaHwId}", consumes = "application/json")
	@ResponseStatus(HttpStatus.NO_CONTENT)
	public void addMediaHw(@Parameter(description = "ID of the source") @PathVariable Integer sourceId, @Parameter(description = "ID of media HW") @PathVariable Integer mediaHwId) {
		// Only the two ids reach the service; no JSON conversion is done.
		this.sourceService.addMediaHw(sourceId, mediaHwId);
	}

	@Operation(summary = "A DELETE request to remove media from source")
	@DeleteMapping(value = "{sourceId}/mediaHws/{mediaHwId}", consumes = "application/json")
	@ResponseStatus(HttpStatus.NO_CONTENT)
	public void removeMediaHw(@Parameter(description = "ID of the source") @PathVariable Integer sourceId, @Parameter(description = "ID of media HW") @PathVariable Integer mediaHwId) {
		// Reverses addMediaHw using the same pair of ids.
		this.sourceService.removeMediaHw(sourceId, mediaHwId);
	}

	/**
	 * Takes no body; the source id alone selects whose net-source history is cleared.
	 */
	@Operation(summary = "A PUT request to refresh net source - which means to delete all history entries for this.")
	@PutMapping(value = "{sourceId}/netSources/refreshStream")
	@ResponseStatus(HttpStatus.NO_CONTENT)
	public void cleanNetSourceEntries(@Parameter(description = "ID of the source") @PathVariable Integer sourceId) {
		// Answers 204, so no count of removed entries is sent back.
		this.sourceService.cleanNetSourceEntries(sourceId);
	}
}
