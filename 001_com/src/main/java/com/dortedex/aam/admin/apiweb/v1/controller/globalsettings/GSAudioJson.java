/*
 * Receives audio-related global settings from JSON and records which properties the input actually
 * set, so a partial update can be applied. Jackson fills the object through the hand-written
 * setters, and each setter adds its Fields constant to dirtyFields before storing the value. After
 * binding, callers ask isDirtyField for each property, so a key left out of the input can be told
 * apart from one sent as null.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.globalsettings;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.EnumSet;

import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Only getters are generated, so the hand-written setters below are the only way to set a field,
 * and every one of them marks it.
 */
@Getter
@NoArgsConstructor
public class GSAudioJson {
  private Boolean tcpEnabled;
  private Boolean tlsEnabled;
  private Integer tcpPort;
  private Integer tlsPort;
  private Integer certId;
  private Integer audioProfile;
  private Boolean streamEncryptEnabled;
  private Integer outStreamPort;
  private Integer ttl;
  private MCastRangeJson mCastRange;
  private PortRangeJson portRange;


  /**
   * Each constant matches one field of the class. A new field needs both a constant here and a
   * setter that adds it, or it will never report as dirty.
   */
  public enum Fields {
    tcpEnabled, tlsEnabled, tcpPort, tlsPort, certId, audioProfile, streamEncryptEnabled, outStreamPort, ttl, mCastRange, portRange
  }

  @JsonIgnore
  private EnumSet<Fields> dirtyFields = EnumSet.noneOf(Fields.class);

  @JsonIgnore
  public boolean isDirtyField(Fields field) {
    return this.dirtyFields.contains(field);
  }

  /**
   * The field is marked even when the value is null, so an explicit null counts as a change.
   */
  public void setTcpEnabled(Boolean tcpEnabled) {
    this.dirtyFields.add(Fields.tcpEnabled);
    this.tcpEnabled = tcpEnabled;
  }

  public void setTlsEnabled(Boolean tlsEnabled) {
    this.dirtyFields.add(Fields.tlsEnabled);
    this.tlsEnabled = tlsEnabled;
  }

  public void setTcpPort(Integer tcpPort) {
    this.dirtyFields.add(Fields.tcpPort);
    this.tcpPort = tcpPort;
  }

  public void setTlsPort(Integer tlsPort) {
    this.dirtyFields.add(Fields.tlsPort);
    this.tlsPort = tlsPort;
  }

  public void setCertId(Integer certId) {
    this.dirtyFields.add(Fields.certId);
    this.certId = certId;
  }

  public void setAudioProfile(Integer audioProfile) {
    this.dirtyFields.add(Fields.audioProfile);
    this.audioProfile = audioProfile;
  }

  public void setStreamEncryptEnabled(Boolean streamEncryptEnabled) {
    this.dirtyFields.add(Fields.streamEncryptEnabled);
    this.streamEncryptEnabled = streamEncryptEnabled;
  }

  public void setOutStreamPort(Integer outStreamPort) {
    this.dirtyFields.add(Fields.outStreamPort);
    this.outStreamPort = outStreamPort;
  }

  public void setTtl(Integer ttl) {
    this.dirtyFields.add(Fields.ttl);
    this.ttl = ttl;
  }

  public void setMCastRange(MCastRangeJson mCastRange) {
    this.dirtyFields.add(Fields.mCastRange);
    this.mCastRange = mCastRange;
  }

  public void setPortRange(PortRangeJson portRange) {
    this.dirtyFields.add(Fields.portRange);
    this.portRange = portRange;
  }
}
