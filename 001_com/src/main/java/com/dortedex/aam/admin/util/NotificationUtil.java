/*
 * Turns the JSON row carried by a notification event into a model object. parseProperties reads
 * the text into a tree, adds an underscore-free copy of each snake_case key, and binds the tree
 * with one shared ObjectMapper. That mapper ignores unknown keys, matches names without regard to
 * case, and reads LocalDateTime through the nested deserializer. Any read failure is logged and
 * returned as null, so callers must handle a null result.
 */
package com.dortedex.aam.admin.util;

import com.dortedex.aam.admin.notification.base.BaseEvent;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * Reading of the database rows that come with change notifications.
 */
@Slf4j
public final class NotificationUtil {

    /**
     * Built once and shared. The SimpleModule is registered after JavaTimeModule, so its
     * LocalDateTime deserializer is the one Jackson uses.
     */
    private static final ObjectMapper MAPPER = JsonMapper.builder()
            .addModule(new JavaTimeModule())
            .addModule(new SimpleModule().addDeserializer(LocalDateTime.class, new LocalDateTimeDeserializer()))
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true)
            .build();

    private NotificationUtil() {
    }

    /**
     * Parses the row (the event's properties, JSON text whose keys are column names) into the
     * class. A key binds to the field of the same name; a snake_case column (result_type) also
     * binds to the camelCase field of that column (resultType). Unknown keys are ignored. Returns
     * null when there is no row or it cannot be read.
     */
    public static <T> T parseProperties(BaseEvent event, Class<T> clazz) {
        if (event == null || event.getProperties() == null) {
            return null;
        }
        try {
            JsonNode node = MAPPER.readTree(event.getProperties());
            if (node instanceof ObjectNode row) {
                // The names are copied first because new keys are added to the row inside the
                // loop, which would otherwise change the node being walked.
                List<String> names = new ArrayList<>();
                row.fieldNames().forEachRemaining(names::add);
                for (String name : names) {
                    // "result_type" becomes "resulttype", which the case-insensitive matching
                    // binds to a resultType field.
                    String joined = name.replace("_", "");
                    // A key that already exists under the joined name is kept. The snake_case key
                    // also stays and is dropped as unknown when no field matches it.
                    if (!joined.equals(name) && !row.has(joined)) {
                        row.set(joined, row.get(name));
                    }
                }
            }
            return MAPPER.treeToValue(node, clazz);
        } catch (IOException | RuntimeException e) {
            log.error("Cannot read {} from the {} notification: {}", clazz.getSimpleName(), event.getTable(),
                    e.getMessage());
            return null;
        }
    }

    /**
     * Reads timestamp columns with or without an offset (timestamp and timestamptz); a time with an
     * offset is converted to the server's local time.
     */
    private static final class LocalDateTimeDeserializer extends JsonDeserializer<LocalDateTime> {
        @Override
        public LocalDateTime deserialize(JsonParser parser, DeserializationContext context) throws IOException {
            // getValueAsString gives null for a JSON null or a non-scalar value, and both end as a
            // null LocalDateTime.
            String text = parser.getValueAsString();
            if (text == null || text.isBlank()) {
                return null;
            }
            TemporalAccessor parsed = DateTimeFormatter.ISO_DATE_TIME.parse(text.trim());
            if (parsed.isSupported(ChronoField.OFFSET_SECONDS)) {
                // A value with an offset is moved to the same instant in the JVM default zone, and
                // the zone is then dropped.
                return OffsetDateTime.from(parsed).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime();
            }
            return LocalDateTime.from(parsed);
        }
    }
}
