package com.welvatro.lib;

/**
 * The device clock corrected by the offset measured against a server's Date header.
 */
public class TimeSync {
	private static long _offset = 0;

	public static long currentTimeMillis() {
		return System.currentTimeMillis() + _offset;
	}

	// The server stamped its Date about halfway between sending the request and receiving the answer.
	public static void adjustError(long requestSent, long serverDate, long responseReceived) {
		_offset = serverDate - (requestSent + responseReceived) / 2;
	}
}
