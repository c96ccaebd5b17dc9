/*
 * Carries one scheduled AAM function as a plain JSON bean with Lombok-generated getters and
 * setters. It links a scheduler id and an event id to a source category, a status, a time window,
 * target zones, sources and an owner type.
 */
package com.dortedex.aam.admin.api.json;

import com.dortedex.aam.admin.enums.AgendaItemStatus;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateTimeDeserializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateTimeSerializer;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamSessionOwnerType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;

import java.time.LocalDateTime;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Represents scheduled function of the AAM.
 */
@Getter
@Setter
public class AgendaItemJson {
    private Integer schedulerId;
    private Integer eventId;
    private NetspkEAamSourceCategory category;
    private AgendaItemStatus status;
    /**
     * Both timestamps are written and read as strings of the form yyyy-MM-dd'T'HH:mm, so seconds
     * are dropped on output. Input must carry exactly minutes, with no zone or offset.
     */
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm")
    private LocalDateTime startTime;
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm")
    private LocalDateTime endTime;
    private List<ZoneBriefJson> destinations;
    private List<EventSourceJson> sources;
    private NetspkEAamSessionOwnerType ownerType;
    private Integer nextCounter;
    private String sipCallerName;

}
