/*
 * Declares how the site API lists, reads, mutes and patches class settings. A lookup by
 * destination config returns the settings of one site or zone.
 */
package com.dortedex.aam.admin.apisite.classsetting;

import java.util.List;
import java.util.UUID;

import org.springframework.lang.Nullable;
import org.springframework.web.servlet.function.ServerRequest;

/**
 * Class settings (volume and mute per source category) of the site API.
 */
public interface ClassSettingRepo {

    List<ClassSetting> listClassSettings();

    ClassSetting getClassSetting(UUID uuid);

    List<ClassSetting> findClassSettingsByDestConfig(UUID destConfigUuid);

    /**
     * The category is passed as an int code, in the form that ClassEnum.getCode gives, and a null
     * mute sets it back to the default.
     */
    void mute(UUID uuid, int category, @Nullable Boolean mute);

    /**
     * The patch body is read from the raw request instead of from a bound object.
     */
    void patch(ServerRequest request, UUID uuid);
}
