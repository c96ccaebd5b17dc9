/*
 * Declares the device store used by the admin layer, covering plain devices, devices with their
 * sinks or sources, SIP microphone devices and dashboard data. Devices are found by MAC, UUID,
 * numeric id or SIP user, and the bulk create, update and delete calls identify devices by MAC.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.api.json.DashboardDevicesData;
import com.dortedex.aam.admin.db.model.sub.AamDev;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

public interface AamDevDao {
    List<AamDev> getDevices();

    List<AamDev> getDevicesAndSinks();

    List<AamDev> getDevicesAndSinks(int siteId);

    AamDev getPrivateLeaderDevice();

    /**
     * Unlike the UUID and Integer overloads, the MAC lookup returns an Optional.
     */
    Optional<AamDev> getDevice(String mac);

    AamDev getDevice(UUID uuid);

    AamDev getDeviceAndSinks(String mac);

    Integer createDeviceWithDefaults(String mac, String name);

    void updateDevice(AamDev aamDev);

    void updateDeviceWithSinks(AamDev aamDev, List<Integer> sinkIds);

    void deleteDevicesAndSinks(List<String> macs);

    /**
     * One output gain and one sink id list are passed for the whole MAC list.
     */
    void updateDevicesAndSinks(List<String> macs, Integer outputGain, List<Integer> sinkIds);

    void createDevicesAndSinks(List<String> macs);

    void invalidateCache();

    List<AamDev> getSipMicDevices();

    AamDev getSipMicDevice(String mac);

    void saveSipMicDevice(AamDev sipMicDevice);

    void deleteDevice(Integer id);

    AamDev getDevice(Integer devid);

    Optional<AamDev> findById(Integer devId);

    AamDev getDeviceAndSinks(Integer devid);

    List<AamDev> findSipMicDevicesByTerminalId(Integer terminalId);

    List<AamDev> getDevicesAndSinksAndSources();

    AamDev getSipMicDeviceByAccessoryId(Integer accessoryId);

    Optional<AamDev> getDeviceBySipUser(Integer sipUserId);

    AamDev getDeviceAndSinksAndSources(Integer devid);

    DashboardDevicesData getDashboardDevicesData();
}
