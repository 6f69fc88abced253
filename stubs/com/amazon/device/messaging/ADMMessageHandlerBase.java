// Stand-in for Amazon's push handler base: an IntentService that dispatches registration, error
// and message intents to the app's callbacks.
package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Intent;

public abstract class ADMMessageHandlerBase extends IntentService {
	public ADMMessageHandlerBase(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if ("com.amazon.device.messaging.intent.REGISTRATION".equals(intent.getAction())) {
			if (intent.hasExtra("error")) {
				onRegistrationError(intent.getStringExtra("error"));
			} else if (intent.hasExtra("unregistered")) {
				onUnregistered(intent.getStringExtra("unregistered"));
			} else {
				onRegistered(intent.getStringExtra("registration_id"));
			}
		} else {
			onMessage(intent);
		}
	}

	protected abstract void onRegistered(String registrationId);

	protected abstract void onUnregistered(String registrationId);

	protected abstract void onRegistrationError(String error);

	protected abstract void onMessage(Intent intent);
}
