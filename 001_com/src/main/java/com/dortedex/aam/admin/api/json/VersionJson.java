/*
 * Holds six string values: appVersion, appVersionDbC, appVersionDbJava, and the git branch, commit
 * id and build time. Each setter marks its own Fields constant in dirtyFields before storing its
 * value, so isDirtyField tells which values were filled in and which remain unset.
 */
package com.dortedex.aam.admin.api.json;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.EnumSet;

import lombok.Getter;

@Getter
public class VersionJson {

    public static enum Fields {
        appVersion,
        appVersionDbC,
        appVersionDbJava,
        gitBranch,
        gitCommitId,
        gitBuildTime;
    }

    /**
     * The Fields constants are the keys here. A new property needs its own constant and a setter
     * that adds it, or isDirtyField will never report it.
     */
    @JsonIgnore
    private EnumSet<Fields> dirtyFields = EnumSet.noneOf(Fields.class);

    @JsonIgnore
    public boolean isDirtyField(Fields field) {
        return this.dirtyFields.contains(field);
    }

    private String appVersion;

    public void setAppVersion(String appVersion) {
        this.dirtyFields.add(Fields.appVersion);
        this.appVersion = appVersion;
    }

   private String appVersionDbC;

    public void setAppVersionDbC(String appVersionDbC) {
        this.dirtyFields.add(Fields.appVersionDbC);
        this.appVersionDbC = appVersionDbC;
    }

   private String appVersionDbJava;

    public void setAppVersionDbJava(String appVersionDbJava) {
        this.dirtyFields.add(Fields.appVersionDbJava);
        this.appVersionDbJava = appVersionDbJava;
    }

   private String gitBranch;

    public void setGitBranch(String gitBranch) {
        this.dirtyFields.add(Fields.gitBranch);
        this.gitBranch = gitBranch;
    }

   private String gitCommitId;

    public void setGitCommitId(String gitCommitId) {
        this.dirtyFields.add(Fields.gitCommitId);
        this.gitCommitId = gitCommitId;
    }

   private String gitBuildTime;

    public void setGitBuildTime(String gitBuildTime) {
        this.dirtyFields.add(Fields.gitBuildTime);
        this.gitBuildTime = gitBuildTime;
    }


}
