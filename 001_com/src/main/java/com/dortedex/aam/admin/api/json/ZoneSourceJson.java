/*
 * Links a source to a zone, together with its priority group, its enabled, muted and queueable
 * settings, the nested source and its schedulers. Every one of the eight setters adds its Fields
 * constant to dirtyFields before assigning, so isDirtyField marks which properties were supplied.
 */
package com.dortedex.aam.admin.api.json;

import com.dortedex.aam.admin.apiweb.v1.controller.scheduler.SchedulerJson;
import com.dortedex.aam.admin.validation.annotation.SourceExists;
import com.fasterxml.jackson.annotation.JsonIgnore;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamDefaultBool;

import java.util.EnumSet;
import java.util.List;

import lombok.Getter;

@Getter
public class ZoneSourceJson {

    public static enum Fields {
        id,
        sourceId,
        priorityGroup,
        enabled,
        muted,
        queueable,
        source,
        schedulers;
    }

    @JsonIgnore
    private EnumSet<Fields> dirtyFields = EnumSet.noneOf(Fields.class);

    @JsonIgnore
    public boolean isDirtyField(Fields field) {
        return this.dirtyFields.contains(field);
    }

     /**
      * The fields have package access rather than private. Code in this package can assign them
      * directly, which skips the setters and leaves dirtyFields unchanged.
      */
     Integer id;

    public void setId(Integer id) {
        this.dirtyFields.add(Fields.id);
        this.id = id;
    }

    /**
     * The field is a primitive int, so an absent sourceId reads as 0;
     * isDirtyField(Fields.sourceId) tells whether a value was actually given.
     */
    @SourceExists
    int sourceId;

    public void setSourceId(int sourceId) {
        this.dirtyFields.add(Fields.sourceId);
        this.sourceId = sourceId;
    }

     SourcePriorityGroup priorityGroup;

    public void setPriorityGroup(SourcePriorityGroup priorityGroup) {
        this.dirtyFields.add(Fields.priorityGroup);
        this.priorityGroup = priorityGroup;
    }

     NetspkEAamDefaultBool enabled;

    public void setEnabled(NetspkEAamDefaultBool enabled) {
        this.dirtyFields.add(Fields.enabled);
        this.enabled = enabled;
    }

     NetspkEAamDefaultBool muted;

    public void setMuted(NetspkEAamDefaultBool muted) {
        this.dirtyFields.add(Fields.muted);
        this.muted = muted;
    }

     /**
      * Boxed Boolean, so it can be null, unlike the primitive sourceId.
      */
     Boolean queueable;

    public void setQueueable(Boolean queueable) {
        this.dirtyFields.add(Fields.queueable);
        this.queueable = queueable;
    }

     SourceJson source;

    public void setSource(SourceJson source) {
        this.dirtyFields.add(Fields.source);
        this.source = source;
    }

     List<SchedulerJson> schedulers;

    /**
     * The list is kept by reference, not copied.
     */
    public void setSchedulers(List<SchedulerJson> schedulers) {
        this.dirtyFields.add(Fields.schedulers);
        this.schedulers = schedulers;
    }


}
