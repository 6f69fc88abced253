/*
 * Posts one system notification whose tap sends a broadcast to NotificationReceiver, carrying the
 * match id, notification id and push token. Nothing is posted unless there is some text, some id
 * and a push token. The app's own icon is used, and the fixed notification id means a new
 * notification replaces the one already shown.
 */
package co.prilanex.android.client;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

class NotificationSender {

    final static String TAG = "PrilaNexNotificationSender";

    public static void sendNotification(Context context, String heading, String message, String matchId, String notificationId, String pushToken) {
        Log.d(TAG, heading + " / " + message + " / " + matchId + " / " + notificationId + " / " + pushToken);
        // Returns when heading and message are both empty, when match id and notification id are
        // both empty, or when the push token is empty. For example heading "", message "Your
        // turn", matchId "m1", notificationId null and pushToken "t" pass and are posted.
        if(    ((heading == null || heading.length() == 0)
                &&
                (message == null || message.length() == 0))
                ||
                ((matchId == null || matchId.length() == 0)
                &&
                (notificationId == null || notificationId.length() == 0))
                ||
                pushToken == null || pushToken.length() == 0)
            return;

        long when = System.currentTimeMillis();

        // Stays 0 if the package lookup fails.
        int iconId = 0;
        try {
            PackageManager pm  = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), 0);
            iconId = ai.icon;
        } catch (PackageManager.NameNotFoundException e) { }

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The message doubles as the ticker text, and when gives the shown time.
        Notification notification = new Notification(iconId, message, when);


        // This flags us for possible lookup of game by parsing fields
        Intent notificationIntent = new Intent(context, NotificationReceiver.class);
        if(matchId != null && matchId.length() > 0) {
            notificationIntent.putExtra("MatchId", matchId);
        }
        if(notificationId != null && notificationId.length() > 0) {
            notificationIntent.putExtra("NotificationId", notificationId);
        }
        // Always non-empty here, because of the early return.
        notificationIntent.putExtra("PushToken", pushToken);
        // Every notification shares one PendingIntent; the newest extras replace the earlier ones.
        PendingIntent intent = PendingIntent.getBroadcast(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setLatestEventInfo(context, heading, message, intent);
        // Auto-cancel removes the notification once it is tapped, and the default sound plays when
        // it is posted.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.defaults |= Notification.DEFAULT_SOUND;
        // A fixed id of 0 replaces any notification this method posted before.
        mNotificationManager.notify(0, notification);
    }
}
