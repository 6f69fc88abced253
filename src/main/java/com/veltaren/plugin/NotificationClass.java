/*
 * Configures, restarts and stops the background service that posts scheduled notifications, and
 * offers a toast and an Ok/Cancel dialog. Each ShowNotification overload copies its arguments into
 * the static Constant fields, persists them through Storage, then stops NotificationTimerService
 * and starts it again so that it reloads them. setContext must be called before the other instance
 * methods, since toasts, dialogs, Storage and the service calls all use that context. The three
 * overloads set different schedules: a repeating period, a period bounded by start and end times,
 * or daily times held in ten slots.
 */
package com.veltaren.plugin;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

public class NotificationClass {

    private Context context;

    /**
     * Overwritten by every constructor call, so instance() returns the most recently created
     * object, not necessarily the first.
     */
    private static NotificationClass instance = null;

    public NotificationClass() {
        instance = this;
    }

    public static NotificationClass instance() {
        if (instance != null) {
            return instance;
        } else {
            instance = new NotificationClass();
            return instance;
        }
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void showToast(final String msg) {

        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public void showAlert(final String msg) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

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

    /**
     * Repeating schedule: the first post is due min minutes from now, then one every min minutes.
     * Example: min = 5 gives a period of 60 * 5 * 1000 = 300000 ms and a show time of now +
     * 300000. Start and end times are not written here, so values stored by an earlier call still
     * bound this schedule in the service.
     */
    public void ShowNotification(String class_name, String icon_name, String package_name, String app_name, String msg, int min) {

        Constant.CALL_BACK_CLASS_PATH = class_name;
        Constant.CONTENT_TITLE = app_name;
        Constant.NOTIFICATION_MSG = msg;
        // Computed in long, so large periods do not overflow.
        Constant.NOTIFICATION_SHOW_TIME = System.currentTimeMillis() + 60L * min * 1000;
        Constant.ICON_NAME = icon_name;
        Constant.PACKAGE_NAME = package_name;

        System.out.println("--- ShowNotification");

        // store into prefs

        Storage pref = new Storage(context);
        // The service reads its settings only from Storage, so every value must be persisted
        // before the service is restarted.
        pref.SetClassCallBackName(Constant.CALL_BACK_CLASS_PATH);
        pref.SetContentTitle(Constant.CONTENT_TITLE);
        pref.SetNotificationMsg(Constant.NOTIFICATION_MSG);
        // A period above 0 is what makes the service treat this as a repeating schedule and move
        // the show time forward after each post.
        pref.SetDelayTime(60L * min * 1000);
        pref.SetNotificationShowTime(Constant.NOTIFICATION_SHOW_TIME);
        pref.SetPackageName(Constant.PACKAGE_NAME);
        pref.SetIconName(Constant.ICON_NAME);


        // Stopping first makes the next start run onCreate again, which reloads Storage; starting
        // a service that is already running does not call onCreate.
        StopService();
        StartService();
    }

    /**
     * Same repeating schedule, bounded by epoch-millisecond start and end times; the service posts
     * nothing before startTime and cancels its timer once endTime has passed.
     */
    public void ShowNotification(String class_name, String icon_name, String package_name, String app_name, String msg, int min, long startTime, long endTime) {

        Constant.CALL_BACK_CLASS_PATH = class_name;
        Constant.CONTENT_TITLE = app_name;
        Constant.NOTIFICATION_MSG = msg;
        Constant.NOTIFICATION_SHOW_TIME = System.currentTimeMillis() + 60L * min * 1000;
        Constant.ICON_NAME = icon_name;
        Constant.PACKAGE_NAME = package_name;
        Constant.NOTIFICATION_END_TIME = endTime;
        Constant.NOTIFICATION_START_TIME = startTime;

        System.out.println("--- ShowNotification");

        // store into prefs

        Storage pref = new Storage(context);
        pref.SetClassCallBackName(Constant.CALL_BACK_CLASS_PATH);
        pref.SetContentTitle(Constant.CONTENT_TITLE);
        pref.SetNotificationMsg(Constant.NOTIFICATION_MSG);
        pref.SetDelayTime(60L * min * 1000);
        pref.SetNotificationShowTime(Constant.NOTIFICATION_SHOW_TIME);
        pref.SetPackageName(Constant.PACKAGE_NAME);
        pref.SetIconName(Constant.ICON_NAME);
        pref.SetNotificationEndTime(Constant.NOTIFICATION_END_TIME);
        pref.SetNotificationStartTime(Constant.NOTIFICATION_START_TIME);

        StopService();

        // The service stays stopped when endTime is already past, including endTime 0, since the
        // current time is never below 0.
        if (System.currentTimeMillis() < Constant.NOTIFICATION_END_TIME) {
            System.out.println("--- ShowNotification " + Constant.NOTIFICATION_END_TIME);
            StartService();
        }
    }

    /**
     * Daily schedule: times holds seconds since midnight, and the service reads only slots 0 to 9.
     * Example: {28800, 64800} fills slot 0 with 08:00 and slot 1 with 18:00, and sets slots 2 to 9
     * to -1.
     */
    public void ShowNotification(String class_name, String icon_name, String package_name, String app_name, String msg, int times[], long startTime, long endTime) {

        Constant.CALL_BACK_CLASS_PATH = class_name;
        Constant.CONTENT_TITLE = app_name;
        Constant.NOTIFICATION_MSG = msg;
        Constant.ICON_NAME = icon_name;
        Constant.PACKAGE_NAME = package_name;
        Constant.NOTIFICATION_END_TIME = endTime;
        Constant.NOTIFICATION_START_TIME = startTime;
        // Non-zero, so the service starts its timer; with no period, the times alone decide.
        Constant.NOTIFICATION_SHOW_TIME = System.currentTimeMillis();

        System.out.println("--- ShowNotification");

        // store into prefs

        Storage pref = new Storage(context);
        pref.SetClassCallBackName(Constant.CALL_BACK_CLASS_PATH);
        pref.SetContentTitle(Constant.CONTENT_TITLE);
        pref.SetNotificationMsg(Constant.NOTIFICATION_MSG);
        // A period of 0 means the service posts only when a time slot matches, never on the show
        // time alone.
        pref.SetDelayTime(0);
        pref.SetNotificationShowTime(Constant.NOTIFICATION_SHOW_TIME);
        pref.SetPackageName(Constant.PACKAGE_NAME);
        pref.SetIconName(Constant.ICON_NAME);
        pref.SetNotificationEndTime(Constant.NOTIFICATION_END_TIME);
        pref.SetNotificationStartTime(Constant.NOTIFICATION_START_TIME);

        // Slots beyond times.length are unset, so a shorter array replaces the earlier times.
        for (int i = 0; i < times.length; i++) {
            pref.SetNotificationTimevalues("" + i, times[i]);
        }
        for (int i = times.length; i < 10; i++) {
            pref.SetNotificationTimevalues("" + i, -1);
        }

        StopService();

        if (System.currentTimeMillis() < Constant.NOTIFICATION_END_TIME) {
            System.out.println("--- ShowNotification " + Constant.NOTIFICATION_END_TIME);
            StartService();
        }
    }

    /**
     * Stored values stay in Storage, so a later start, such as one from NotificationTimerReceiver,
     * resumes the same schedule.
     */
    public void StopNotificationService() {
        System.out.println("--- stopping service by unity");
        StopService();
    }

    public void StartService() {
        Intent mServiceIntent = new Intent(context, NotificationTimerService.class);
        mServiceIntent.setData(Uri.parse(""));
        context.startService(mServiceIntent);
    }

    public void StopService() {
        Intent mServiceIntent = new Intent(context, NotificationTimerService.class);
        context.stopService(mServiceIntent);
    }

    /**
     * Posts one notification at once from the Constant fields; tapping it opens the activity named
     * by CALL_BACK_CLASS_PATH in a fresh task. The fixed id 25 makes each post replace the last
     * one with that id.
     */
    private void PostNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        Intent result_intent = new Intent();
        result_intent.setClassName(context, Constant.CALL_BACK_CLASS_PATH);
        result_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, result_intent, PendingIntent.FLAG_UPDATE_CURRENT);

        int icon = context.getResources().getIdentifier(Constant.ICON_NAME, "drawable", Constant.PACKAGE_NAME);

        builder.setContentIntent(resultPendingIntent);
        builder.setContentTitle(Constant.CONTENT_TITLE);
        builder.setContentText(Constant.NOTIFICATION_MSG);
        builder.setSmallIcon(icon);

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(25, builder.build());
    }

}
