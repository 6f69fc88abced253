// Stand-in for Google's older push registrar (no push service is reached): it answers with the
// REGISTRATION broadcast to the app, as the service would.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;

public class GCMRegistrar {
	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent("com.google.android.c2dm.intent.REGISTRATION");
		intent.setPackage(context.getPackageName());
		intent.putExtra("registration_id", "gcm-" + context.getPackageName() + "-" + senderIds[0]);
		context.sendBroadcast(intent);
	}
}
