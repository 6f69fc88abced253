/*
 * Obtains a GCM registration id once for each service start. onCreate stores the service as the
 * logging context and launches an AsyncTask whose background step calls
 * GoogleCloudMessaging.register, turning any exception into an empty string. Back on the main
 * thread, a non-empty id is sent as a local broadcast under the PrilaNexGcmRegId extra, matching
 * GcmBroadcastReceiver. The service then stops itself whether or not registration worked.
 */
package co.prilanex.android.client;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmRegistrationService extends Service {
	static final String TAG = "PrilaNexGcmRegistration";
	public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	private Context _context = null;
	private boolean _verbose = true;

	
	/**
	 * Routes every log in this class through CpLog, gated by _verbose.
	 */
	private void LogD(String TAG, String message) {
		if(_verbose) CpLog.d(_context,TAG, message);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The context must be set before logging through CpLog can use it.
		_context = this;
		LogD(TAG, "onCreate");
		new GcmRegistrationTask(this).execute();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	private class GcmRegistrationTask extends AsyncTask<Void, Void, String> {

		GcmRegistrationService _container;

		public GcmRegistrationTask(GcmRegistrationService container) {
			_container = container;
		}

		@Override
		protected String doInBackground(Void... params) {
			String regid;
			try {
				GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(_container);
				regid = gcm.register(GCM_SENDER_ID);
				LogD(TAG, "Returned GCM RegId: " + regid);
			} catch (Exception ex) {
				// An empty string marks failure; onPostExecute relies on getting a non-null value
				// to test its length.
				regid = "";
				LogD(TAG, "Failed to get GCM RegId: " + ex.toString());
			}
			return regid;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result.length() > 0) {
				Intent message = new Intent(Intent.ACTION_SEND);
				message.putExtra("PrilaNexGcmRegId", result);
				LocalBroadcastManager.getInstance(_container).sendBroadcast(message);
			}
			_container.stopSelf();
		}
	}
}
