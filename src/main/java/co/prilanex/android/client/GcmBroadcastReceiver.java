/*
 * Receives GCM broadcasts and splits them by intent action. A registration reply either starts a
 * fallback registration through GCMRegistrar when authentication failed, or passes a non-empty id
 * on through the same local broadcast that GcmRegistrationService uses. Every other intent is
 * classified by its GoogleCloudMessaging message type. Send errors and deletions are only logged,
 * and anything else becomes a notification built from the title, message, match_id,
 * notification_id and push_token extras.
 */
package co.prilanex.android.client;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Handles both registration replies and incoming push messages; registration ids are forwarded
 * in-process through LocalBroadcastManager under the "PrilaNexGcmRegId" extra.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {
	private static final String TAG = "PrilaNex.GcmBroadcastReceiver";

	public GcmBroadcastReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
			String regId = intent.getStringExtra("registration_id");
			// Either extra may be null. An error other than AUTHENTICATION_FAILED that arrives
			// without an id ends with no broadcast at all.
			String err = intent.getStringExtra("error");
			Log.d(TAG, "onReceive[com.google.android.c2dm.intent.REGISTRATION], error = " + err + ", regId = " + regId);

			// The fallback reuses the sender id constant from GcmRegistrationService, so both
			// registration paths target the same sender.
			if (err != null && err.equals("AUTHENTICATION_FAILED")) {
				Log.w(TAG, "Registration failed. Using GCM Registration Fallback");
				GCMRegistrar.register(context.getApplicationContext(), GcmRegistrationService.GCM_SENDER_ID);
			} else if (regId != null && regId.length() > 0) {
				Intent message = new Intent(Intent.ACTION_SEND);
				message.putExtra("PrilaNexGcmRegId", regId);
				LocalBroadcastManager.getInstance(context).sendBroadcast(message);
			}
		} else {
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
			String messageType = gcm.getMessageType(intent);
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				Log.d(TAG, "GCM error: " + intent.getExtras().toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				Log.d(TAG, "GCM messages deleted: " + intent.getExtras().toString());
			} else {
				Log.d(TAG, "GCM extras: " + intent.getExtras());
				NotificationSender.sendNotification(context, intent.getStringExtra("title"), intent.getStringExtra("message"),
						intent.getStringExtra("match_id"), intent.getStringExtra("notification_id"), intent.getStringExtra("push_token"));
			}
			// The result code is set only on this push-message branch, not for registration
			// replies.
			setResultCode(Activity.RESULT_OK);
		}
	}
}
