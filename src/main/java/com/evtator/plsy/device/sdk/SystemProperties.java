package com.evtator.plsy.device.sdk;

import java.lang.reflect.Method;

/**
 * Reads android.os.SystemProperties, which is hidden API, by reflection.
 */
public class SystemProperties {
	public static final String UNKNOWN = "unknown";

	/**
	 * The property's value, def when it is not set, or "unknown" when properties cannot be read.
	 */
	public static String get(String key, String def) {
		try {
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class, String.class);
			String value = (String) get.invoke(null, key, def);
			return value == null ? UNKNOWN : value;
		} catch (Exception | LinkageError e) {
			return UNKNOWN;
		}
	}
}
