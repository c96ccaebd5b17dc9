/*
 * Data object that the admin web API uses to read and write a sound source. It holds the settings
 * shared by all sources plus one nested JSON object per source kind. Jackson maps it to and from
 * JSON and leaves out any nested object that is null. Bean validation checks the field annotations
 * and the port rule in isValidPort. Lombok generates the accessors and a constant for each field
 * name.
 */
package com.dortedex.aam.admin.api.json;

import com.dortedex.aam.admin.apiweb.v1.controller.sipport.VoipJson;
import com.dortedex.aam.admin.validation.annotation.SupportedCharset;
import com.dortedex.aam.admin.validation.annotation.VisualProfileExists;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamDefaultBool;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceSubtype;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceType;

import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.media.Schema.AccessMode;

import javax.validation.constraints.AssertTrue;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldNameConstants;

import org.openapitools.jackson.nullable.JsonNullable;

/**
 * Lombok's FieldNameConstants generates a nested Fields class with one String constant per field,
 * so other code can name a property without a string literal.
 */
@FieldNameConstants
public class SourceJson {


    @Getter
    @Setter
    @Schema(example = "1", description = "ID of source")
    private Integer id;

    @Getter
    @Setter
    @Schema(example = "Source1", description = "Name of source")
    private String name;

    @Getter
    @Setter
    @Schema(example = "0", description = "Gain offset value")
    private Integer gainOffset;

    /**
     * Defaults to true, so a request that leaves out enabled creates an enabled source.
     */
    @Getter
    @Setter
    @Schema(example = "true", description = "Source enabled/disabled")
    private boolean enabled = true;

    /**
     * Marked read-only in the schema and defaults to false, so it only carries meaning when the
     * server fills it in for a response.
     */
    @Getter
    @Setter
    @Schema(example = "true", description = "Source already used as part of the intercom", accessMode = AccessMode.READ_ONLY)
    private boolean usedAsIntercom = false;

    @Getter
    @Setter
    @Schema(example = "2", description = "Number of how many sources use this device as intercom")
    private Long numberUsedAsIntercom;

    @Getter
    @Setter
    @Schema(example = "true", description = "Source already used in the listeningSession", accessMode = AccessMode.READ_ONLY)
    private boolean usedInListeningSession = false;

    @Getter
    @Setter
    @Schema(example = "PLAYLIST", description = "Type of source")
    private NetspkEAamSourceType sourceType;

    @Getter
    @Setter
    @Schema(description = "Subtype of sources", implementation = NetspkEAamSourceSubtype.class, accessMode = AccessMode.READ_ONLY)
    private NetspkEAamSourceSubtype sourceSubtype;

    @Getter
    @Setter
    @Schema(example = "ADVERTISEMENT", description = "Category of source ")
    private NetspkEAamSourceCategory category;

    /**
     * NON_NULL on this and the other nested source objects drops null ones from the output
     * entirely instead of writing them as null.
     */
    @Getter
    @Setter
    @Schema(description = "Nested RTP-source json")
    @JsonInclude(Include.NON_NULL)
    private SourceTypeRtpJson rtp;
    @Getter
    @Setter
    @Schema(description = "Nested Playlist-source json")
    @JsonInclude(Include.NON_NULL)
    private PlaylistJson playlist;

    @Getter
    @Setter
    @Schema(description = "Nested NET-source json")
    @JsonInclude(Include.NON_NULL)
    private NetSourceJson netSource;

    @Getter
    @Setter
    @Schema(description = "Nested HW-source json")
    @JsonInclude(Include.NON_NULL)
    private HwEndpointJson hwEndpoint;

    @Getter
    @Setter
    @Schema(description = "Nested VoIP-source json")
    @JsonInclude(Include.NON_NULL)
    private VoipJson voip;

    @Getter
    @Setter
    @Schema(description = "Nested Bridge-source json")
    @JsonInclude(Include.NON_NULL)
    private BridgeJson bridge;

    @Getter
    @Setter
    @Schema(description = "Device json for sourceTypes INPUT and PAGING_2WAY")
    @JsonInclude(Include.NON_NULL)
    private DeviceJson device;

    /**
     * Starts as JsonNullable.undefined so code can tell a request that omitted contentZones from
     * one that sent an explicit null or a list.
     */
    @Getter
    @Setter
    @Schema(implementation = SourceZonePriorityJson[].class, nullable = true, description = "IDs and Names of content zones")
    private JsonNullable<List<SourceZonePriorityJson>> contentZones = JsonNullable.undefined();

    /**
     * A plain list of IDs, separate from the contentZones objects above; nothing in this class
     * keeps the two in step.
     */
    @Getter
    @Setter
    @Schema(example = "[1, 2]", description = "IDs of the content zones of the source")
    private List<Integer> contentZonesIds;

    @Getter
    @Setter
    @Schema(example = "[\"112233aabbcc\"]", description = "MAC addresses of SIP MICs")
    private List<String> sipMicDevicesMacs;

    @Getter
    @Setter
    @Schema(example = "LOW", description = "Zone source priority group")
    private SourcePriorityGroup priorityGroup;

    @Getter
    @Setter
    @Schema(description = "TRUE if visual profile should be used. DEFAULT if visual profiles from site should be used. FALSE if no visuals should be used. Only for types PAGING, PAGING_2WAY and RTP.")
    private NetspkEAamDefaultBool visualProfileEnabled;

    @Getter
    @Setter
    @VisualProfileExists(required = false)
    @Schema(description = "Id of visual profile.")
    private Long visualProfileId;
    
    @Getter
    @Setter
    @SupportedCharset(required = false)
    @Schema(description = "Custom text which overrides default text from visual profile. Only for type PAGING")
    private String customText;
    
    /**
     * Has no access modifier, so the field itself is package-private, while Lombok still generates
     * public accessors for it.
     */
    @Getter
    @Setter
    @Schema(description = "Templates where the source is used", accessMode = AccessMode.READ_ONLY)
    @JsonInclude(Include.NON_NULL)
    List<TemplateShortJson> usedInTemplates;

    /**
     * JsonIgnore stops Jackson from treating this is-getter as a "validPort" property, and
     * AssertTrue makes validation fail with "Invalid port" when it returns false.
     */
    @JsonIgnore
    @AssertTrue(message = "Invalid port")
    public boolean isValidPort() {

        // The port is checked only when an RTP object is present; a source without one passes this
        // rule.
        if (this.rtp != null) {

            // Accepts ports 1 to 65535 only; for example, 5004 passes, while 0 and 65536 both
            // fail.
            return this.rtp.getListeningPort() > 0 && this.rtp.getListeningPort() < 65536;
        }

        return true;
    }

}
