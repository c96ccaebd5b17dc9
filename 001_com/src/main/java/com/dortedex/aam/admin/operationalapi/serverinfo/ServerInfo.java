/*
 * Defines the JSON response body that describes the server and its site: site identity, node name
 * and version, supported API versions, network addresses and web port, locale and time zone, and
 * license state. A caller fills the plain fields through Lombok accessors, and Jackson serializes
 * them. Because of JsonInclude ALWAYS, unset fields appear in the output as null instead of being
 * dropped. The Schema annotations only feed the OpenAPI description and do not change
 * serialization.
 */
package com.dortedex.aam.admin.operationalapi.serverinfo;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateTimeDeserializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateTimeSerializer;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.time.LocalDateTime;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * ServerInfo bean
 */

@JsonInclude(JsonInclude.Include.ALWAYS)
@Schema(description = "Server info object")
public class ServerInfo {
    @Getter
    @Setter
    @Schema(description = "Name of the site as defined by user", example = "North Cardridge County Campus")
    String siteName;

    @Getter
    @Setter
    @Schema(description = "Unique id of the site", example = "cdae2c07-3717-46f0-89b6-f977bea0c680")
    String siteId;

    @Getter
    @Setter
    @Schema(description = "Name of the server machine node", example = "srvnode01.example")
    String serverName;

    @Getter
    @Setter
    @Schema(description = "Version number of running AXIS Audio Manager Pro server", example = "4.7.17")
    String serverVersion;

    @Getter
    @Setter
    @ArraySchema(schema = @Schema(description = "Supported versions of the AXIS Audio Manager Pro operational API", example = "[\"1.0\", \"1.1\"]"))
    List<String> apiVersions;

    /**
     * The list form is what gets serialized. It can be filled either through the generated setter
     * or through the single-address setter below, and whichever runs last replaces the other's
     * value.
     */
    @Getter
    @Setter
    @Schema(description = "IP addresses of network interfaces (for web, streaming and paging) of the active server node", example = "[\"0.0.0.0\", \"10.0.21.123\", \"10.0.21.124\"]")
    List<String> serverIps;

    /**
     * ServerInfoService knows one address, the active node's streaming address; null leaves the
     * list null.
     */
    @JsonIgnore
    public void setServerIp(String serverIp) {
        // List.of produces an unmodifiable one-element list, so nothing can be added to serverIps
        // afterwards. List.of would throw on a null element, which is why null is checked first.
        this.serverIps = serverIp == null ? null : List.of(serverIp);
    }

    @Getter
    @Setter
    @Schema(description = "HTTPS port of the web interface of the active server node", example = "443")
    Integer serverPort;

    @Getter
    @Setter
    @Schema(description = "Locale of the server", example = "en_US")
    String locale;

    @Getter
    @Setter
    @Schema(description = "Time Zone of the server", example = "T+04:00")
    String timeZone;

    /**
     * A wrapper Boolean rather than boolean, so a status that was never set stays null in the
     * output instead of defaulting to false.
     */
    @Getter
    @Setter
    @Schema(description = "True if the license is valid", example = "true")
    Boolean licensingStatus;

    /**
     * Written and parsed as a plain string through the pattern, with second precision and no zone
     * offset, for example 2030-10-01T00:00:00. Under JsonInclude ALWAYS a missing date is written
     * as null rather than omitted.
     */
    @Getter
    @Setter
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss")
    @Schema(description = "The date the license is valid until. Can be null when the system is non-licensed or when License Manager does not provide an expiration date for a tied-to license.",
            nullable = true, example = "2030-10-01T00:00:00")
    LocalDateTime licenseUntil;

    @Getter
    @Setter
    @Schema(description = "True if the license is in a trial period", example = "true")
    Boolean trialActive;
}
