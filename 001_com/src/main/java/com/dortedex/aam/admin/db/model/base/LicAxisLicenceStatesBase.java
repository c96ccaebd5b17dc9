/*
 * Holds one licence-state record identified by the pair id and nodeid, with Lombok generating
 * getters, setters and toString for every field. Besides flags and ids, it carries five groups
 * (trial, lic, resyncgrace, modifygrace, expirygrace), each an Integer state plus expiry and
 * warning timestamps mapped to snake_case JSON keys. The copy constructor duplicates a record
 * field by field, and the protected fields are reachable from subclasses in the same hierarchy.
 */
package com.dortedex.aam.admin.db.model.base;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateTimeDeserializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateTimeSerializer;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class LicAxisLicenceStatesBase {

    @Id(type = IdType.PASSED)
    protected Integer id;

    @Id(type = IdType.PASSED)
    protected Integer nodeid;

    protected Boolean legacy;

    protected Integer legacyid;

    protected Boolean oem;

    protected Boolean lmexpirygrace;

    protected Integer licid;

    protected Integer licvalidid;

    protected Integer trialid;

    protected Integer trialvalidid;

    @JsonProperty("trial_state") protected Integer trialState;

    /**
     * The jsr310 serializer and deserializer are named on the field, so these timestamps
     * round-trip even without a registered JavaTimeModule; LocalDateTime has no zone or offset, so
     * producers and consumers must agree on the zone it implies.
     */
    @JsonProperty("trial_expiry") @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonDeserialize(using = LocalDateTimeDeserializer.class) protected LocalDateTime trialExpiry;

    @JsonProperty("trial_warning") @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonDeserialize(using = LocalDateTimeDeserializer.class) protected LocalDateTime trialWarning;

    @JsonProperty("lic_state") protected Integer licState;

    @JsonProperty("lic_expiry") @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonDeserialize(using = LocalDateTimeDeserializer.class) protected LocalDateTime licExpiry;

    @JsonProperty("lic_warning") @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonDeserialize(using = LocalDateTimeDeserializer.class) protected LocalDateTime licWarning;

    @JsonProperty("resyncgrace_state") protected Integer resyncgraceState;

    @JsonProperty("resyncgrace_expiry") @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonDeserialize(using = LocalDateTimeDeserializer.class) protected LocalDateTime resyncgraceExpiry;

    @JsonProperty("resyncgrace_warning") @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonDeserialize(using = LocalDateTimeDeserializer.class) protected LocalDateTime resyncgraceWarning;

    @JsonProperty("modifygrace_state") protected Integer modifygraceState;

    @JsonProperty("modifygrace_expiry") @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonDeserialize(using = LocalDateTimeDeserializer.class) protected LocalDateTime modifygraceExpiry;

    @JsonProperty("modifygrace_warning") @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonDeserialize(using = LocalDateTimeDeserializer.class) protected LocalDateTime modifygraceWarning;

    /**
     * The expirygrace group is the last of the five state/expiry/warning triples; any field added
     * to this class must also be added to the copy constructor, or copies will leave it null.
     */
    @JsonProperty("expirygrace_state") protected Integer expirygraceState;

    @JsonProperty("expirygrace_expiry") @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonDeserialize(using = LocalDateTimeDeserializer.class) protected LocalDateTime expirygraceExpiry;

    @JsonProperty("expirygrace_warning") @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonDeserialize(using = LocalDateTimeDeserializer.class) protected LocalDateTime expirygraceWarning;

    /**
     * Leaves every field null; Jackson uses this constructor and then fills the record through the
     * setters.
     */
    public LicAxisLicenceStatesBase() {}

    /**
     * Copies all 25 fields by reference, which yields an independent copy because Integer, Boolean
     * and LocalDateTime are immutable; a null argument throws NullPointerException on the first
     * field access.
     */
    public LicAxisLicenceStatesBase(LicAxisLicenceStatesBase licAxisLicenceStatesBase) {
        this.id = licAxisLicenceStatesBase.id;
        this.nodeid = licAxisLicenceStatesBase.nodeid;
        this.legacy = licAxisLicenceStatesBase.legacy;
        this.legacyid = licAxisLicenceStatesBase.legacyid;
        this.oem = licAxisLicenceStatesBase.oem;
        this.lmexpirygrace = licAxisLicenceStatesBase.lmexpirygrace;
        this.licid = licAxisLicenceStatesBase.licid;
        this.licvalidid = licAxisLicenceStatesBase.licvalidid;
        this.trialid = licAxisLicenceStatesBase.trialid;
        this.trialvalidid = licAxisLicenceStatesBase.trialvalidid;
        this.trialState = licAxisLicenceStatesBase.trialState;
        this.trialExpiry = licAxisLicenceStatesBase.trialExpiry;
        this.trialWarning = licAxisLicenceStatesBase.trialWarning;
        this.licState = licAxisLicenceStatesBase.licState;
        this.licExpiry = licAxisLicenceStatesBase.licExpiry;
        this.licWarning = licAxisLicenceStatesBase.licWarning;
        this.resyncgraceState = licAxisLicenceStatesBase.resyncgraceState;
        this.resyncgraceExpiry = licAxisLicenceStatesBase.resyncgraceExpiry;
        this.resyncgraceWarning = licAxisLicenceStatesBase.resyncgraceWarning;
        this.modifygraceState = licAxisLicenceStatesBase.modifygraceState;
        this.modifygraceExpiry = licAxisLicenceStatesBase.modifygraceExpiry;
        this.modifygraceWarning = licAxisLicenceStatesBase.modifygraceWarning;
        this.expirygraceState = licAxisLicenceStatesBase.expirygraceState;
        this.expirygraceExpiry = licAxisLicenceStatesBase.expirygraceExpiry;
        this.expirygraceWarning = licAxisLicenceStatesBase.expirygraceWarning;
    }
}
