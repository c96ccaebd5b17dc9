/*
 * Holds the fields that every audio session request shares: the target identifiers and the
 * priority group. Subclasses add the session type and the transport settings. The annotations only
 * shape the generated API schema.
 */
package com.dortedex.aam.admin.operationalapi.audiosessions;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.NOT_REQUIRED;
import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import com.dortedex.aam.admin.api.json.SourcePriorityGroup;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Schema(description = "Base audio session object.")
public class AudioSessionBase {
  /**
   * The schema marks each item as required, and the accepted target kinds appear only in the
   * description text.
   */
  @ArraySchema(arraySchema = @Schema(description = "The targets of this audio session. Targets of type \"physicalZone\" "
      + "and \"device\" are accepted.", example = "[\"zon_1\",\"dev_15\"]"), schema = @Schema(requiredMode = REQUIRED))
  List<String> targets;

  /**
   * Kept as a String while the schema borrows SourcePriorityGroup for its allowed values. An
   * omitted prio leaves the field null, because LOW is only a documented default and the field has
   * no initializer.
   */
  @Schema(description = "The priority parameter indicates the relative priority of an audio "
      + "session compared to other audio playing. Sessions with a higher priority will "
      + "automatically silence lower priority audio sessions in the same targets. If multiple API audio "
      + "sessions are active simultaneously with the same priority to the same targets, the first "
      + "audio session will have higher priority. The audio session priority levels (high, medium, "
      + "low) correspond to the paging priority groups in the web interface in Scheduling & "
      + "Destinations > Content Priorities > Paging. New audio sessions will be placed at the lowest "
      + "priority in the priority group.", example = "HIGH", implementation = SourcePriorityGroup.class,
      defaultValue = "LOW", requiredMode = NOT_REQUIRED)
  String prio;
}
