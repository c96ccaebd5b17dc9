/*
 * Declares two Jackson Module beans. Spring Boot registers every Module bean on its
 * auto-configured ObjectMapper, so both apply to every JSON body of the web layer. Without the
 * first, JsonNullable fields such as those of SipMicJson are not handled as nullable wrappers.
 */
package com.dortedex.aam.admin.config;

import com.fasterxml.jackson.databind.Module;
import com.fasterxml.jackson.datatype.jsr353.JSR353Module;

import org.openapitools.jackson.nullable.JsonNullableModule;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Jackson modules that Spring Boot adds to the application's ObjectMapper: JsonNullable fields
 * (an undefined value is written as null), and javax.json values: the merge of a patch into a DTO
 * converts to and from them (ObjectMapper.convertValue(dto, JsonStructure.class)), and the
 * application/merge-patch+json and application/json-patch+json bodies are read as JsonMergePatch
 * and JsonPatch.
 */
@Configuration
public class JacksonModulesConfig {

    @Bean
    public Module jsonNullableModule() {
        return new JsonNullableModule();
    }

    @Bean
    public Module jsr353Module() {
        return new JSR353Module();
    }
}
