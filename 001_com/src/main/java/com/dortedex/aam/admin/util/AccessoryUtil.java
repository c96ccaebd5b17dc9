package com.dortedex.aam.admin.util;

import com.dortedex.aam.admin.api.json.AccessoryHostDeviceJson;
import com.dortedex.aam.admin.db.model.sub.AamDevAccessory;

/**
 * Contains useful methods to help extract accessory module related JSON data
 * from Accessory JPA Entities
 * 
 **/
public class AccessoryUtil {

	/**
	 * Extracts host devices from AamDevAccessory. If no host is associated, null
	 * will be returned.
	 * 
	 * @param devAccessory
	 * @return AccessoryHostDeviceJson if a host device is found, null otherwise.
	 */
	public static AccessoryHostDeviceJson extractHostDevice(AamDevAccessory devAccessory) {
		// Callers must handle null when the accessory has no host device.
		if (devAccessory.getDevice() != null) {
			AccessoryHostDeviceJson accessoryHostDeviceJson = new AccessoryHostDeviceJson();
			accessoryHostDeviceJson.setMac(devAccessory.getDevice().getStringid());
			accessoryHostDeviceJson.setName(devAccessory.getDevice().getName());
			// The IP address is filled only when a discovery record exists. Otherwise it stays
			// unset on the returned JSON.
			if (devAccessory.getDevice().getAamDisDev() != null) {
				accessoryHostDeviceJson.setIpAddress(devAccessory.getDevice().getAamDisDev().getIpaddr());
			}
			return accessoryHostDeviceJson;
		}
		return null;
	}
}
