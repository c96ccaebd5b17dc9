/*
 * Jackson deserializer that turns a JSON string into whichever AamResultStatus constant carries
 * that name. It searches the general, media, and file system enums in that fixed order.
 */
package com.dortedex.aam.admin.enums;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.util.Arrays;
import java.util.stream.Stream;

/**
 * Reads an AamResultStatus from its constant name, looked up in the general, media and file system
 * statuses. An unknown name gives null.
 */
public class AamResultStatusDeserializer extends JsonDeserializer<AamResultStatus> {

    @Override
    public AamResultStatus deserialize(JsonParser parser, DeserializationContext context) throws IOException {
        String name = parser.getValueAsString();
        // findFirst makes order matter: if two enums shared a name, the general status would win.
        // The cast to Enum is valid because all three types are enums, and equals on the
        // constant's name means a null name simply matches nothing.
        return Stream.<AamResultStatus[]>of(AamGeneralResultStatus.values(), AamMediaResultStatus.values(),
                        AamFsResultStatus.values())
                .flatMap(Arrays::stream)
                .filter(status -> ((Enum<?>) status).name().equals(name))
                .findFirst()
                .orElse(null);
    }
}
