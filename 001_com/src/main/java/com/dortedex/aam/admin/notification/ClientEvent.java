/*
 * Turns a notification event read from the database into an event for clients and writes it out as
 * JSON. fromDbEvent converts the stored notification value to an enum, keeps the action, and
 * passes the data map through a per-type mapper looked up in the static DATA_MAPPERS table.
 * toJsonString then serializes the built object with Jackson.
 */
package com.dortedex.aam.admin.notification;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamNotify;
import cz.nn.netspeaker.common.gen.enums.converter.NetspkEAamNotifyConverter;
import cz.nn.netspeaker.common.gen.enums.converter.NetspkEAamStatusConverter;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Function;

import lombok.Builder;
import lombok.Data;

/**
 * Is sent to interested clients
 *
 */
@Data
@Builder
public final class ClientEvent {

    private final NetspkEAamNotify notification;

    private final String action;

    private final Map<String, Object> data;

    /**
     * Filled once in the static initializer; any type without an entry falls back to the identity
     * function in mapData.
     */
    private static Map<NetspkEAamNotify, Function<Map<String,Object>,Map<String,Object>>> DATA_MAPPERS = new EnumMap<>(NetspkEAamNotify.class);

    public String toJsonString() throws JsonProcessingException {
        // A new ObjectMapper is made on each call; the static table has no getter, so only
        // notification, action and data appear in the JSON.
        return new ObjectMapper().writeValueAsString(this);
    }

    static {
        //Mapping of stringid -> mac
        DATA_MAPPERS.put(
                NetspkEAamNotify.DEV_STATUS,
                data -> Map.of(
                        "mac", data.get("stringid"),
                        "status", new NetspkEAamStatusConverter().convertToEntityAttribute(data.get("status")))
        );
    }

    public static ClientEvent fromDbEvent(DbEvent dbEvent) {

        // The enum produced here is both stored on the event and used as the key for choosing the
        // data mapper.
        NetspkEAamNotify eventType = new NetspkEAamNotifyConverter().convertToEntityAttribute(dbEvent.getNotification());

        return builder()
                .notification(eventType)
                .action(dbEvent.getAction())
                .data(mapData(eventType, dbEvent.getData()))
                .build();
    }

    private static Map<String,Object> mapData(NetspkEAamNotify eventType, Map<String,Object> data) {
        // Only DEV_STATUS has a mapper; any other type passes its data on unchanged. Map.of throws
        // if stringid or the converted status is null.
        return DATA_MAPPERS.getOrDefault(eventType, Function.identity()).apply(data);
    }

}
