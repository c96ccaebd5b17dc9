/*
 * RTP variant of an audio session: it adds a port, a codec list, an optional multicast group and
 * encryption settings to the base fields, and documents the type as RTP.
 */
package com.dortedex.aam.admin.operationalapi.audiosessions;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.NOT_REQUIRED;
import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.media.SchemaProperty;

import java.util.List;

import javax.validation.Valid;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@SchemaProperty(name = "type", schema = @Schema(description = "The type of the audio session.", example = "RTP", allowableValues = {"RTP"}, requiredMode = REQUIRED))
public class AudioSessionRTP extends AudioSessionBaseType {

    // Left null when the client wants the server to choose a port. An explicit port may be
    // rejected if it is occupied or outside the configured range.
    @Schema(description = "RTP ip port. If port is not included, server will assign one and return to client. If port is specified and is occupied on server or does not meet configured range, an error will be returned.", requiredMode = NOT_REQUIRED)
    Integer port;
    // @Valid on the element type means each codec's own constraints, such as the 0 to 127 payload
    // type range, are checked when this object is validated.
    @ArraySchema(arraySchema = @Schema(description = "Codecs of this RTP session."), schema = @Schema(requiredMode = REQUIRED))
    List<@Valid AudioSessionRTPCodec> codecs;
    // Only needed when the sender streams via multicast, and may be null otherwise.
    @Schema(description = "IP4 or IP6 address of a multicast group. Used in case when sender is sending stream via multicast.", requiredMode = NOT_REQUIRED)
    String multicastGroup;
    @Schema(description = "Parameters regarding RTP encryption.", requiredMode = NOT_REQUIRED)
    AudioSessionRTPEncryption encryption;
}
