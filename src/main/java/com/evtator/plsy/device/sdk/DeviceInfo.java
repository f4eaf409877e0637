package com.evtator.plsy.device.sdk;

import android.os.Build;

public class DeviceInfo {

	/**
	 * The terminal model whose name (toString or getName) equals Build.MODEL, or UNKNOWN.
	 */
	public static DeviceModel getDeviceModel() {
		String model = Build.MODEL;
		if (model == null) {
			return DeviceModel.UNKNOWN;
		}
		for (DeviceModel m : DeviceModel.values()) {
			if (m != DeviceModel.UNKNOWN
					&& (model.equals(DeviceModel.toString(m)) || model.equals(DeviceModel.getName(m)))) {
				return m;
			}
		}
		return DeviceModel.UNKNOWN;
	}
}
