// Stand-in for Amazon's push receiver: hands every intent it receives to the handler service.
package com.amazon.device.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ADMMessageReceiver extends BroadcastReceiver {
	private Class<?> _handler;

	public ADMMessageReceiver(Class<?> handler) {
		_handler = handler;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service = new Intent(intent);
		service.setClass(context, _handler);
		context.startService(service);
	}
}
