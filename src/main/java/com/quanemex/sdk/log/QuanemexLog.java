/*
 * Passes info and error lines to android.util.Log only after enableLogging(true). Until then every
 * call does nothing.
 */
package com.quanemex.sdk.log;

import android.util.Log;

/**
 * The SDK's log: writes through android.util.Log only while logging is enabled.
 */
public class QuanemexLog {
	/**
	 * A static field, so one switch covers the whole process.
	 */
	private static boolean enabled = false;

	public static void enableLogging(boolean enable) {
		enabled = enable;
	}

	public static void i(String tag, String msg) {
		if (enabled) {
			Log.i(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		if (enabled) {
			Log.e(tag, msg);
		}
	}
}
