/*
 * Extends Unity's player activity with public methods for a toast, an Ok/Cancel dialog, an
 * immediate notification, and starting or stopping NotificationTimerService. The toast and dialog
 * are built inside runOnUiThread, so they run on the UI thread whichever thread calls them.
 * ShowNotification writes the Constant fields and PostNotification reads them back; nothing here
 * writes Storage, so the timer service does not pick up these values.
 */
package com.veltaren.plugin;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.unity3d.player.UnityPlayerActivity;

public class UnityPluginActivity extends UnityPlayerActivity {

    @Override
    protected void onStart() {
        super.onStart();

    }

    public void showToast(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(UnityPluginActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });

    }

    public void showAlert(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                AlertDialog.Builder builder = new AlertDialog.Builder(UnityPluginActivity.this);

                builder.setMessage(msg)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });

                builder.show();
            }
        });


    }

    /**
     * Posts a notification immediately; min only sets the show time. Example: min = 2 stores 60 *
     * 2 * 1000 = 120000, which PostNotification does not read.
     */
    public void ShowNotification(String class_name, String icon_name, String package_name, String app_name, String msg, long min) {

        Constant.CALL_BACK_CLASS_PATH = class_name;
        Constant.CONTENT_TITLE = app_name;
        Constant.NOTIFICATION_MSG = msg;
        Constant.NOTIFICATION_SHOW_TIME = 60 * min * 1000;
        Constant.ICON_NAME = icon_name;
        Constant.PACKAGE_NAME = package_name;

        PostNotification();
    }

    /**
     * Same as in NotificationClass, with this activity as the context.
     */
    public void StartService() {
        Intent mServiceIntent = new Intent(this, NotificationTimerService.class);
        mServiceIntent.setData(Uri.parse(""));
        startService(mServiceIntent);
    }

    public void StopService() {
        Intent mServiceIntent = new Intent(this, NotificationTimerService.class);
        stopService(mServiceIntent);
    }


    /**
     * Tapping opens CALL_BACK_CLASS_PATH in a new task; the icon is this app's app_icon drawable,
     * not ICON_NAME.
     */
    private void PostNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(UnityPluginActivity.this);

        Intent result_intent = new Intent();
        result_intent.setClassName(this, Constant.CALL_BACK_CLASS_PATH);
        result_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, result_intent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(resultPendingIntent);
        builder.setContentTitle(Constant.CONTENT_TITLE);
        builder.setContentText(Constant.NOTIFICATION_MSG);
        builder.setSmallIcon(R.drawable.app_icon);

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Fixed id 0, so each post replaces the previous one from this activity.
        mNotificationManager.notify(0, builder.build());
    }

}
