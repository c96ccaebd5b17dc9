package com.dortedex.aam.admin.config;

import java.io.IOException;

import javax.json.Json;
import javax.json.JsonException;
import javax.json.JsonMergePatch;
import javax.json.JsonPatch;
import javax.json.JsonReader;

import org.springframework.http.HttpInputMessage;
import org.springframework.http.HttpOutputMessage;
import org.springframework.http.MediaType;
import org.springframework.http.converter.AbstractHttpMessageConverter;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.http.converter.HttpMessageNotWritableException;
import org.springframework.stereotype.Component;

/**
 * Reads request bodies of type application/merge-patch+json (RFC 7386) into a {@link JsonMergePatch}
 * and application/json-patch+json (RFC 6902) into a {@link JsonPatch}. Spring Boot adds converter
 * beans in front of its own ones.
 */
@Component
public class JsonPatchHttpMessageConverter extends AbstractHttpMessageConverter<Object> {

    public static final MediaType MERGE_PATCH = MediaType.valueOf("application/merge-patch+json");

    public static final MediaType JSON_PATCH = MediaType.valueOf("application/json-patch+json");

    public JsonPatchHttpMessageConverter() {
        super(MERGE_PATCH, JSON_PATCH);
    }

    @Override
    protected boolean supports(Class<?> clazz) {
        return JsonMergePatch.class.equals(clazz) || JsonPatch.class.equals(clazz);
    }

    @Override
    protected boolean canWrite(MediaType mediaType) {
        return false;
    }

    @Override
    protected Object readInternal(Class<?> clazz, HttpInputMessage inputMessage) throws IOException {
        try (JsonReader reader = Json.createReader(inputMessage.getBody())) {
            if (JsonPatch.class.equals(clazz)) {
                return Json.createPatch(reader.readArray());
            }
            return Json.createMergePatch(reader.readValue());
        } catch (JsonException | IllegalStateException e) {
            throw new HttpMessageNotReadableException("Invalid patch document: " + e.getMessage(), e, inputMessage);
        }
    }

    @Override
    protected void writeInternal(Object o, HttpOutputMessage outputMessage) {
        throw new HttpMessageNotWritableException("Patch documents are not written");
    }
}
