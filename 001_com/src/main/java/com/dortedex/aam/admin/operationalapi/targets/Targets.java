/*
 * Describes one target of the operational API as a JSON object with Swagger schema metadata.
 * Lombok generates getters and setters for every field, and this class declares no validation
 * constraints. Targets form a hierarchy through the children list of ids. Devices add a status and
 * a list of sources, and both are left out of the JSON when they are null.
 */
package com.dortedex.aam.admin.operationalapi.targets;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Schema(description = "Targets object")
@Getter
@Setter
public class Targets {

    @Schema(
            description = "Unique target id. For device targets it is Id of the sink.",
            example = "zon_1256",
            requiredMode = Schema.RequiredMode.REQUIRED)
    String id;

    @Schema(
            description = "Type of target: physicalZone, site, device, destination",
            example = "physicalZone",
            allowableValues = {"physicalZone", "site", "device", "destination"},
            requiredMode = Schema.RequiredMode.REQUIRED)
    String type;

    @Schema(
            description = "Target nice name",
            example = "Zone for first floor",
            requiredMode = Schema.RequiredMode.REQUIRED)
    String niceName;

    /**
     * This is a primitive boolean, so it is never null and defaults to false when it is not set.
     */
    @Schema(
            description =
                    "Indicates if a target should play audio. For a destination, all mapped sources will be stopped, but other audio can still play in the destination's targets.",
            requiredMode = Schema.RequiredMode.REQUIRED)
    boolean enabled;

    /**
     * Holds the ids of immediate children only, for example ["zon_1256","zon_1257"], and not the
     * whole subtree; each entry is marked as required in the item schema.
     */
    @ArraySchema(
            arraySchema =
                    @Schema(
                            description =
                                    "The immediate children of this target. For physical zones, a child zone refers to a zone that is one level deeper in the hierarchy of physical zones, moving away from the root of the tree. For destinations, a child zone is a physical zone that is set as the target for the destination.",
                            example = "[\"zon_1256\",\"zon_1257\"]"),
            schema = @Schema(requiredMode = Schema.RequiredMode.REQUIRED))
    List<String> children;

    /**
     * NON_NULL drops this key from the serialized JSON when it is null. The allowed values are
     * only documented in the schema and are not checked by this class.
     */
    @Schema(
            description =
                    "Status attribute would be available only for end devices. Children would be empty for devices.",
            allowableValues = {
                "unmanaged",
                "online",
                "offline",
                "playing",
                "error: NO_LICENCE",
                "error: FACTORY_DEFAULTS",
                "error: UNAUTHORIZED",
                "error: UNSUPPORTED_HOST_FW",
                "error: UNSUPPORTED_TRANSPORT"
            })
    @JsonInclude(JsonInclude.Include.NON_NULL)
    String status;

    /**
     * This field is also omitted when it is null, but an empty list is still written as [].
     */
    @Schema(
            description =
                    "For devices this is the list of sources available on that device. E.g. Line-In. Only applicable for targets of type device.")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    List<TargetSource> sources;
}
