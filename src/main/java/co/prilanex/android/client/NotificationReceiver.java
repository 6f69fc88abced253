/*
 * Handles the broadcast fired when the user taps a notification. It forwards the match id,
 * notification id and push token, where present, in a synchronous local ACTION_SEND broadcast
 * carrying ACTION_SHOW_NOTIFICATION. If a local listener answers with an ACTION_VIEW broadcast
 * whose Action is ACTION_SHOW_NOTIFICATION_HANDLED, the inner receiver sets the handled flag and
 * nothing more happens. Otherwise the app's launch activity is started with the same extras and a
 * from-notification launch mode. The order register, send, unregister, then read handled is what
 * lets a reply be seen.
 */
package co.prilanex.android.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

public class NotificationReceiver extends BroadcastReceiver {

    private final static String TAG = "PrilaNex.NotificationReceiver";

    /**
     * Off by default, so LogD writes nothing unless this is changed.
     */
    private boolean _verbose = false;

    /**
     * Uses _context, which onReceive sets before its first logging call.
     */
    private void LogD(String TAG, String message) {
        if(_verbose)
            CpLog.d(_context, TAG, message);
    }

    private Context _context;

    /**
     * Written by the inner receiver during the synchronous send and read right after it.
     */
    private boolean handled = false;

    /**
     * Listens for replies while the ACTION_SEND broadcast is in flight. A reply with
     * ACTION_SHOW_NOTIFICATION_HANDLED marks the notification as handled, so the fallback launch
     * is skipped.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // Missing extras read as 0, which counts as not handled.
            int action = intent.getIntExtra("Action", 0);
            int result = intent.getIntExtra("Result", 0);
            LogD(TAG, "Received broadcast (" + action + " -> " + result + ") " + intent);
            if(action == Ui.ACTION_SHOW_NOTIFICATION_HANDLED)
            {
                LogD(TAG, "Setting view results broadcast handled");
                handled = true;
            }
        }
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        _context = context;

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        // Registered before sending, so a reply raised while the send is running is caught.
        broadcastManager.registerReceiver(receiver, new IntentFilter(Intent.ACTION_VIEW));

        // Each extra stays null when absent, so only the extras that arrived are passed on below.
        String notificationId = null;
        if(intent.hasExtra("NotificationId")) {
            notificationId = intent.getStringExtra("NotificationId");
        }
        String matchId = null;
        if(intent.hasExtra("MatchId")) {
            matchId = intent.getStringExtra("MatchId");
        }
        String pushToken = null;
        if(intent.hasExtra("PushToken")) {
            pushToken = intent.getStringExtra("PushToken");
        }

        LogD(TAG, "Sending view results broadcast");
        Intent resultsIntent = new Intent(Intent.ACTION_SEND);
        resultsIntent.putExtra("Action", Ui.ACTION_SHOW_NOTIFICATION);
        if(matchId != null)
            resultsIntent.putExtra("MatchId", matchId);
        if(notificationId != null)
            resultsIntent.putExtra("NotificationId", notificationId);
        if(pushToken != null)
            resultsIntent.putExtra("PushToken", pushToken);
        // This runs synchronously, so every local receiver has finished, and any
        // ACTION_SHOW_NOTIFICATION_HANDLED reply has arrived, before the receiver is unregistered
        // and handled is read.
        broadcastManager.sendBroadcastSync(resultsIntent);
        broadcastManager.unregisterReceiver(receiver);

        if(handled) {
            LogD(TAG, "View results handled by broadcast, returning");
        } else {
            LogD(TAG, "Starting game activity");
            // Asks for the package's own launch intent. NEW_TASK is needed to start an activity
            // from a receiver's context, and CLEAR_TOP brings an existing instance forward,
            // dropping activities above it.
            Intent startIntent = _context.getPackageManager().getLaunchIntentForPackage(_context.getPackageName());
            startIntent.putExtra("PrilaNexLaunchMode", Prilanex.LAUNCH_MODE_FROM_NOTIFICATION);
            if(matchId != null)
                startIntent.putExtra("MatchId", matchId);
            if(notificationId != null)
                startIntent.putExtra("NotificationId", notificationId);
            if(pushToken != null)
                startIntent.putExtra("PushToken", pushToken);
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            _context.startActivity(startIntent);
        }
    }

}
