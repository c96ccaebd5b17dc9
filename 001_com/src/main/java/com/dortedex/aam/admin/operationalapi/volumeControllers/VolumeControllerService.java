/*
 * Operations on volume controllers for the operational API: list, read one, patch, change the
 * offset by a step and toggle mute.
 */
package com.dortedex.aam.admin.operationalapi.volumeControllers;

import java.util.List;

/**
 * Volume controllers of the operational API: zones of type VOLUME, their offset and mute.
 */
public interface VolumeControllerService {

    List<VolumeController> getAll();

    /**
     * Takes an Integer id, while the changing methods take the id as a String.
     */
    VolumeController getOne(Integer volumeControllerId);

    /**
     * The id is a String, and a non-numeric one is reported as not found.
     */
    void update(String volumeControllerId, VolumeControllerPatch volumeControllerPatch);

    void offsetVolume(String volumeControllerId, VolumeControllerChange volumeControllerChange);

    void toggleMute(String volumeControllerId);
}
