/*
 * Jackson and OpenAPI data holder for one source in the public API. Lombok generates the getters,
 * setters and no-argument constructor, so Jackson fills the object field by field. sourceType and
 * category classify the source, and the nested objects carry the settings of each kind of source.
 * The plain fields have no inclusion rule of their own, while each nested object does.
 */
package com.dortedex.aam.admin.publicapi.source;

import com.dortedex.aam.admin.api.json.BridgeJson;
import com.dortedex.aam.admin.api.json.NetSourceJson;
import com.dortedex.aam.admin.api.json.SourceTypeRtpJson;
import com.dortedex.aam.admin.apiweb.v1.controller.sipport.VoipJson;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Public API source. IDs are strings; each nested type object is left out while null.
 */
@Getter
@Setter
@NoArgsConstructor
public class SourceJson {

    /**
     * The id is a string here, even where other code handles source ids as numbers.
     */
    @Schema(example = "1", description = "ID of source")
    private String id;

    @Schema(example = "Source1", description = "Name of source")
    private String name;

    /**
     * Boxed, so an absent value stays null instead of becoming 0.
     */
    @Schema(example = "0", description = "Gain offset value")
    private Integer gainOffset;

    /**
     * Primitive with an initializer, so a request body that omits it yields an enabled source, and
     * the value can never be null.
     */
    @Schema(example = "true", description = "Source enabled/disabled")
    private boolean enabled = true;

    @Schema(example = "PLAYLIST", description = "Type of source")
    private NetspkEAamSourceType sourceType;

    @Schema(example = "ADVERTISEMENT", description = "Category of source")
    private NetspkEAamSourceCategory category;

    @Schema(description = "Nested RTP-source json")
    @JsonInclude(Include.NON_NULL)
    private SourceTypeRtpJson rtp;

    @Schema(description = "Nested Playlist-source json")
    @JsonInclude(Include.NON_NULL)
    private PlaylistJson playlist;

    @Schema(description = "Nested NET-source json")
    @JsonInclude(Include.NON_NULL)
    private NetSourceJson netSource;

    @Schema(description = "Nested HW-source json")
    @JsonInclude(Include.NON_NULL)
    private HwEndpointJson hwEndpoint;

    @Schema(description = "Nested VoIP-source json")
    @JsonInclude(Include.NON_NULL)
    private VoipJson voip;

    @Schema(description = "Nested Bridge-source json")
    @JsonInclude(Include.NON_NULL)
    private BridgeJson bridge;

    /**
     * Content zone ids are strings, like id.
     */
    @Schema(example = "[\"1\", \"2\"]", description = "IDs of content zones")
    private List<String> contentZonesIds;

    /**
     * Per the example, each MAC is twelve hex digits with no separators.
     */
    @Schema(example = "[\"112233aabbcc\"]", description = "MAC addresses of SIP MICs")
    private List<String> sipMicDevicesMacs;
}
