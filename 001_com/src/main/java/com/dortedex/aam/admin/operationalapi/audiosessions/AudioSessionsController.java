/*
 * Exposes the audio-session REST endpoints under both the v1.0 and v1.1 paths, with the upload and
 * status endpoints under v1.1 only. Each handler hands its path id or request body straight to
 * AudioSessionsService and returns the service's result. Spring serializes that result as JSON,
 * and a void handler that returns normally yields 200 with an empty body. The controller keeps no
 * state of its own, and no call order is needed between endpoints. The two upload handlers are the
 * only ones that do anything besides delegate: they also consult SecUserService for the current
 * site user and write that id into a response header.
 */
package com.dortedex.aam.admin.operationalapi.audiosessions;

import com.dortedex.aam.admin.service.SecUserService;

import cz.nn.common.spring.web.error.AxisErrorResponse;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;

import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import lombok.AllArgsConstructor;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST API for audio sessions.
 */
@RestController("AudioSessionsControllerApi")
@AllArgsConstructor
@Tag(name = "Audio sessions", description = "An audio session is used to play an announcement, live or pre-recorded, to all or a part of a site.\n" +
    "The session has a list of designated targets and a priority. An audio session can be used one time or saved for future use.\n")
public class AudioSessionsController {

  private final AudioSessionsService audioSessionsService;
  /**
   * Read only by the upload handlers, to find the current site user id for the response header.
   */
  private final SecUserService secUserService;

  /**
   * Get all audio sessions.
   *
   * @return audio session list. List of Audio Sessions
   */
  @Operation(summary = "List audio sessions", description = "Get a list of audio sessions.")
  @GetMapping(value = {"/api/v1.0/audioSessions", "/api/v1.1/audioSessions"}, produces = MediaType.APPLICATION_JSON_VALUE)
  @ApiResponses(value = {
      @ApiResponse(responseCode = "200", description = "Operation successful", content = @Content(array = @ArraySchema(schema = @Schema(type = "object", implementation = AudioSession.class)))),
      @ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
      @ApiResponse(responseCode = "500", description = "Internal server error", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
  })
  public List<AudioSessionBaseType> getAudioSessions() {
    // Both versioned paths reach this one method, so v1.0 and v1.1 clients get the same list. Any
    // filtering or ordering is whatever the service applies, since the controller passes nothing
    // to narrow the query.
    return audioSessionsService.getAudioSessions();
  }

  /**
   * Gets one audio session identified with your audioSessionId parameter.
   *
   * @param audioSessionId audioSessionId
   * @return AudioSession
   */
  @Operation(summary = "Get a specific audio session", description = "Get an existing audio session.")
  @GetMapping(value = {"/api/v1.0/audioSessions/{audioSessionId}", "/api/v1.1/audioSessions/{audioSessionId}"}, produces = MediaType.APPLICATION_JSON_VALUE)
  @ApiResponses(value = {
      @ApiResponse(responseCode = "200", description = "Operation successful", content = @Content(array = @ArraySchema(schema = @Schema(type = "object", implementation = AudioSession.class)))),
      @ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
      @ApiResponse(responseCode = "404", description = "Session not found", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
      @ApiResponse(responseCode = "500", description = "Internal server error", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
  })
  public AudioSessionBaseType getAudioSession(@PathVariable @Valid @Schema(description = "The id of the audio session") final String audioSessionId) {
    // The path id is passed through as a raw string with no parsing or existence check. Every
    // outcome, including the not-found case declared in the annotations, is left to the service.
    return audioSessionsService.getAudioSession(audioSessionId);
  }

  /**
   * Creates a new audio session.
   *
   * @param audioSession AudioSession
   * @return created audio session
   */
  @Operation(summary = "Create an audio session", description = "Create an audio sessions. Available types are HTTP, RTP, and SIP.")
  @PostMapping(value = {"/api/v1.0/audioSessions", "/api/v1.1/audioSessions"}, produces = MediaType.APPLICATION_JSON_VALUE)
  @ApiResponses(value = {
      @ApiResponse(responseCode = "200", description = "Audio session created", content = @Content(array = @ArraySchema(schema = @Schema(type = "object", implementation = AudioSession.class)))),
      @ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
      @ApiResponse(responseCode = "400", description = "Invalid parameters. For example wrong type of attributes or not filled required attributes for particular AudioSession type. See the schema of this request for more details.", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
      @ApiResponse(responseCode = "404", description = "Invalid parameters. Some of the referenced objects not found or session not found. For example non-existing targets.", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
      @ApiResponse(responseCode = "500", description = "Internal server error", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
  })
  public AudioSessionBaseType createAudioSession(@RequestBody @Valid AudioSessionBaseType audioSession) {
    // @Valid on the request body makes Spring run bean validation on the deserialized
    // AudioSessionBaseType before this line. A failed constraint ends the request without reaching
    // the service. The object the service returns is sent back as the created session.
    return audioSessionsService.createAudioSession(audioSession);
  }

  /**
   * Stops and deletes the audio session identified with your audioSessionId parameter.
   *
   * @param audioSessionId audioSessionId
   */
  @Operation(summary = "Delete an existing audio session", description = "Delete an existing audio session, cancelling any ongoing audio playback.")
  @DeleteMapping(value = {"/api/v1.0/audioSessions/{audioSessionId}", "/api/v1.1/audioSessions/{audioSessionId}"}, produces = MediaType.APPLICATION_JSON_VALUE)
  @ApiResponses(value = {
      @ApiResponse(responseCode = "200", description = "Operation successful"),
      @ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
      @ApiResponse(responseCode = "404", description = "Session not found", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
      @ApiResponse(responseCode = "500", description = "Internal server error", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
  })
  public void deleteAudioSession(@PathVariable @Valid @Schema(description = "The id of the audio session") final String audioSessionId) {
    // Declared void, so on normal completion the client gets 200 with no body. Any stopping of
    // playback that the operation describes happens inside the service call.
    audioSessionsService.deleteAudioSession(audioSessionId);
  }

  /**
   * Starts or replaces audio playback in the HTTP audio session identified with your audioSessionId parameter.
   *
   * @param audioSessionId    audioSessionId
   * @param files audioSessionPlayFile
   */
  @Operation(summary = "Play audio files in session", description = "Trigger playback of an array of audio files from the content library of the site to an audio session. " +
      "If called while an audio file is being played in the audio session, the current playback will be replaced.")
  @PostMapping(value = {"/api/v1.0/audioSessions/{audioSessionId}/playAudioFiles", "/api/v1.1/audioSessions/{audioSessionId}/playAudioFiles"}, produces = MediaType.APPLICATION_JSON_VALUE)
  @ApiResponses(value = {
      @ApiResponse(responseCode = "200", description = "Operation successful"),
      @ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
      @ApiResponse(responseCode = "400", description = "Invalid parameters. For example wrong type of attributes or not filled required attributes", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
      @ApiResponse(responseCode = "404", description = "Invalid parameters. Some of the referenced objects not found or session not found. For example non-existing files.", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
      @ApiResponse(responseCode = "500", description = "Internal server error", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
  })
  public void playAudioSessionFile(@PathVariable @Valid @Schema(description = "The id of the HTTP audio session") final String audioSessionId,
                                   @RequestBody final AudioSessionPlayFile files) {
    // The AudioSessionPlayFile body carries no @Valid, so Spring runs no bean validation on it
    // here. The session id and the file list go to the service together, and it decides whether
    // current playback is replaced.
    audioSessionsService.playAudioSessionFile(audioSessionId, files);
  }

  /**
   * Stops audio file playback in the HTTP audio session identified with your audioSessionId parameter.
   *
   * @param audioSessionId    audioSessionId
   */
  @Operation(summary = "Stop playing audio files in session.", description = "Stop playing audio files on session.")
  @PostMapping(value = {"/api/v1.0/audioSessions/{audioSessionId}/stopAudioFiles", "/api/v1.1/audioSessions/{audioSessionId}/stopAudioFiles"}, produces = MediaType.APPLICATION_JSON_VALUE)
  @ApiResponses(value = {
      @ApiResponse(responseCode = "200", description = "Operation successful"),
      @ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
      @ApiResponse(responseCode = "404", description = "Session not found", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
      @ApiResponse(responseCode = "500", description = "Internal server error", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
  })
  public void stopAudioSessionFile(
      @PathVariable @Valid @Schema(description = "The id of the HTTP audio session") final String audioSessionId) {
    // Only the session id is needed; the request has no body. As with the other void handlers,
    // success is a bare 200.
    audioSessionsService.stopAudioSessionFile(audioSessionId);
  }

  /**
   * One-shot file playback.
   *
   * @param oneshotPlay AudioSessionOneShot
   * @return AudioSessionBaseType
   */
  @Operation(summary = "Play one-shot audio files", description = "Create a temporary audio session and trigger playback of an array of audio files to it. " +
      "After playback the audio session is deleted. Playback can be stopped by deleting the audio session returned in this call.")
  @PostMapping(value = {"/api/v1.0/audioSessions/oneshotPlayAudioFiles", "/api/v1.1/audioSessions/oneshotPlayAudioFiles"}, produces = MediaType.APPLICATION_JSON_VALUE)
  @ApiResponses(value = {
      @ApiResponse(responseCode = "200", description = "Audio session created", content = @Content(array = @ArraySchema(schema = @Schema(type = "object", implementation = AudioSession.class)))),
      @ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
      @ApiResponse(responseCode = "400", description = "Invalid parameters. For example wrong type of attributes or not filled required attributes", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
      @ApiResponse(responseCode = "404", description = "Invalid parameters. Some of the referenced objects not found or session not found. For example non-existing targets.", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
      @ApiResponse(responseCode = "500", description = "Internal server error", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
  })
  public AudioSessionBaseType playOneShotAudioSessionFile(@RequestBody final AudioSessionOneShot oneshotPlay) {
    // There is no path id because the session does not exist yet. The body describes the files and
    // targets, and the returned object is the temporary session, whose id a caller can later pass
    // to the delete endpoint to stop playback.
    return audioSessionsService.playOneShotAudioSessionFile(oneshotPlay);
  }

  /**
   * Post audio data to stream.
   *
   * @param audioSessionId audioSessionId
   * @param stream         MPEG stream
   */
  @Operation(summary = "Post audio data to a specific HTTP audio session. Expected Transfer-Encoding: chunked or Connection: upgrade.",
      description = "Expecting continuous audio stream of the encoding specified by content type for example: Content-Type: audio/mpeg;codecs=\"opus\"")
  @PostMapping(value = "/api/v1.1/audioSessions/{audioSessionId}/upload", consumes = "audio/mpeg", produces = MediaType.APPLICATION_JSON_VALUE)
  @ApiResponses(value = {
      @ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
      @ApiResponse(responseCode = "404", description = "Session not found", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
      @ApiResponse(responseCode = "500", description = "Internal server error", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
  })
  public void uploadAudioSession(@PathVariable final String audioSessionId, @io.swagger.v3.oas.annotations.parameters.RequestBody(
                                     description = "MPEG stream.",
                                     required = true, content = @Content(mediaType = "audio/mpeg",
                                     schema = @Schema(type = "string", format = "binary"))) byte[] stream, final HttpServletResponse response) {

    // Resolves the site user for the current request through SecUserService before the session is
    // looked up. The same code path runs for both the MPEG and WEBM uploads, because the WEBM
    // handler calls this method.
    final Integer userId = secUserService.getCurrentSiteUserId();
    // The response header is set here, before the session lookup below. toString needs a non-null
    // id, so a request with no resolvable site user throws at this point instead of reaching the
    // lookup.
    response.setHeader("AamUserId", userId.toString());
    // only looks the session up; the stream itself is not read here
    audioSessionsService.getSession(audioSessionId);
  }

  /**
   * Post audio data to stream.
   *
   * @param audioSessionId audioSessionId
   * @param stream         WEBM stream
   */
  @Operation(summary = "Post audio data to a specific HTTP audio session. Expected Transfer-Encoding: chunked or Connection: upgrade",
      description = "Expecting continuous audio stream of the encoding specified by content type for example: Content-Type: audio/webm;codecs=\"opus\"")
  @PostMapping(value = "/api/v1.1/audioSessions/{audioSessionId}/upload", consumes = "audio/webm", produces = MediaType.APPLICATION_JSON_VALUE)
  @ApiResponses(value = {
      @ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
      @ApiResponse(responseCode = "404", description = "Session not found", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
      @ApiResponse(responseCode = "500", description = "Internal server error", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
  })
  public void uploadAudioSessionWebm(@PathVariable final String audioSessionId, @io.swagger.v3.oas.annotations.parameters.RequestBody(
      description = "WEBM stream.",
      required = true, content = @Content(mediaType = "audio/webm", schema = @Schema(type = "string", format = "binary"))) byte[] stream,
                                     final HttpServletResponse response) {
    // Shares its URL with the MPEG handler. Spring chooses between the two by matching the request
    // Content-Type against each mapping's consumes value, so audio/webm lands here. From then on
    // both formats follow the same header-and-lookup path.
    this.uploadAudioSession(audioSessionId, stream, response);
  }

  /**
   * Get status of audio session specified by the Id.
   *
   * @param audioSessionId audioSessionId
   */
  @Operation(summary = "Get the status of an existing audio session.", description = "Status of the playback and availability of devices in this session.")
  @GetMapping(value = "/api/v1.1/audioSessions/{audioSessionId}/status", produces = MediaType.APPLICATION_JSON_VALUE)
  @ApiResponses(value = {
      @ApiResponse(responseCode = "200", description = "Operation successful."),
      @ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
      @ApiResponse(responseCode = "404", description = "Session not found", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
      @ApiResponse(responseCode = "500", description = "Internal server error", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
  })
  public AudioSessionStatus statusAudioSession(
      @PathVariable @Valid @Schema(description = "The id of the HTTP audio session") final String audioSessionId) {
    // Delegates to the single-argument status lookup by id. The producer uses a different overload
    // that takes an already-loaded zone and fills a status object.
    return audioSessionsService.getAudioSessionStatus(audioSessionId);
  }
}
