package com.welvatro.common.lib;

/**
 * The device's identity, filled once at the service start.
 */
public class SystemConfig {
	public static String packageId;
	public static String deviceId;
	public static int packageVersionCode;
}
