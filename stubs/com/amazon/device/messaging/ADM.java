// Stand-in for Amazon's push client (no push service is reached): registering makes an id from the
// app's package, keeps it, and delivers it to the app's handler as the service would.
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class ADM {
	private Context _context;

	public ADM(Context context) {
		_context = context;
	}

	private SharedPreferences prefs() {
		return _context.getSharedPreferences("ADMStandIn", Context.MODE_PRIVATE);
	}

	public String getRegistrationId() {
		return prefs().getString("registration_id", null);
	}

	public void startRegister() {
		String id = "adm-" + _context.getPackageName();
		prefs().edit().putString("registration_id", id).commit();
		Intent intent = new Intent("com.amazon.device.messaging.intent.REGISTRATION");
		intent.setPackage(_context.getPackageName());
		intent.putExtra("registration_id", id);
		_context.sendBroadcast(intent);
	}
}
