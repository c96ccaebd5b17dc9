/*
 * Declares create, read, update and delete of volume control zones by id, and a reset of volumes
 * to default for one zone or, with no argument, for all of them.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.VolumeControlJson;

import java.util.List;

/**
 * Volume control zones.
 */
public interface VolumeControlService {

    Integer create(VolumeControlJson data);

    VolumeControlJson getOne(Integer id);

    List<VolumeControlJson> getAll();

    void delete(int volumeControlId);

    VolumeControlJson update(VolumeControlJson volumeControl, int volumeControlId);

    void resetVolumeToDefault(int volumeControlId);

    void resetVolumeToDefault();
}
