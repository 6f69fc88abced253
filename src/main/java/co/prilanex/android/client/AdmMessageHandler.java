/*
 * Handles Amazon Device Messaging callbacks for the app. The nested Receiver binds the ADM
 * broadcast receiver to this handler class. A new registration id is passed on as a local
 * broadcast, and each incoming message becomes a notification through NotificationSender.
 * Unregistration and registration errors are only logged.
 */
package co.prilanex.android.client;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;

public class AdmMessageHandler extends ADMMessageHandlerBase {
    
	static final String TAG = "PrilaNexAdmMessageHandler";
	
	public static class Receiver extends ADMMessageReceiver {
		public Receiver() {
	        super(AdmMessageHandler.class);
	    }
	}
	
    public AdmMessageHandler()
    {
        super(AdmMessageHandler.class.getName());
    }

    @Override
    protected void onRegistered(String newRegistrationId) {
    	
        Log.d(TAG, "ADM.onRegistered: " + newRegistrationId);
        
        // Empty ids are ignored, so listeners only ever get a non-empty id under the
        // PrilaNexAdmRegId extra.
        if (newRegistrationId.length() > 0) {
        
            // Receivers must listen for ACTION_SEND and read the id from the extra set below.
            Intent message = new Intent(Intent.ACTION_SEND);
            message.putExtra("PrilaNexAdmRegId", newRegistrationId);
            // A local broadcast reaches only receivers registered inside this app process.
            LocalBroadcastManager.getInstance(this).sendBroadcast(message);
        }
    }

    @Override
    protected void onUnregistered(final String registrationId) {
    	
        Log.d(TAG, "ADM.onUnregistered: " + registrationId);
    }

    @Override
    protected void onRegistrationError(final String error) {
    	
        Log.d(TAG, "ADM.onRegistrationError: " + error);
    }

    @Override
    protected void onMessage(final Intent intent) {
    	
        Log.d(TAG, "ADM.onMessage: " + intent.getExtras());

        // The five extras are passed on as they are. getStringExtra returns null for any extra the
        // message lacks.
        NotificationSender.sendNotification(this,
                intent.getStringExtra("title"),
                intent.getStringExtra("message"),
                intent.getStringExtra("match_id"),
                intent.getStringExtra("notification_id"),
                intent.getStringExtra("push_token"));
    }
}
