package co.prilanex.android.client;

import android.content.Context;
import android.util.Log;

/**
 * Debug log of the client; nothing is written until init enables it. The context may be null.
 */
public class CpLog {
	/**
	 * Static, so one init switches logging for every later caller in the process.
	 */
	private static boolean _enabled = false;

	/**
	 * The context is not used; only the flag counts.
	 */
	public static void init(Context context, boolean enabled) {
		_enabled = enabled;
	}

	public static void d(Context context, String tag, String message) {
		if (_enabled) {
			Log.d(tag, message);
		}
	}
}
