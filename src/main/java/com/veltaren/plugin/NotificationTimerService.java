package com.veltaren.plugin;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import java.sql.Time;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Checks once a second whether the current time matches a stored daily time, or a repeating
 * schedule is due, and posts a notification when it does.
 */
public class NotificationTimerService extends Service {
    Timer timer = null;

    Storage storage = null;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        System.out.println("--- on NotificationTimerService oncreate");
        StartTimer();
    }

    @Override
    public void onDestroy() {
        System.out.println("--- on NotificationTimerService destroy");
        if (timer != null) {
            timer.cancel();
        }
    }

    private void StartTimer() {
        if (timer != null) {
            timer.cancel();
        }

        if (storage == null) {
            storage = new Storage(this);
        }
        // Restores from Storage, since the Constant statics may be at their defaults in a fresh
        // process.
        Constant.NOTIFICATION_SHOW_TIME = storage.GetNotificationShowTime();
        Constant.NOTIFICATION_END_TIME = storage.GetNotificationEndTime();
        Constant.NOTIFICATION_START_TIME = storage.GetNotificationStartTime();


        // A zero show time means no schedule was ever stored, and no timer is created.
        if (Constant.NOTIFICATION_SHOW_TIME != 0) {
            timer = new Timer();

            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {

                    // A daily time, or the due time of a repeating schedule (one with a period).
                    if (isGoodTime() || (storage.GetDelayTime() > 0 && System.currentTimeMillis() >= Constant.NOTIFICATION_SHOW_TIME)) {
                        // An end time of 0 means no end; once past a non-zero end, the timer
                        // cancels itself until the service is created again.
                        if (Constant.NOTIFICATION_END_TIME != 0 && System.currentTimeMillis() > Constant.NOTIFICATION_END_TIME) {
                            System.out.println("--- cancelling timer : " + System.currentTimeMillis());
                            if (timer != null)
                                timer.cancel();
                        } else if (Constant.NOTIFICATION_START_TIME != 0 && System.currentTimeMillis() < Constant.NOTIFICATION_START_TIME) {
                            System.out.println("--- ekhono time hoini start korar : " + System.currentTimeMillis());
                        } else {
                            ShowNotification();

                            // The next due time of a repeating schedule; a daily schedule has no period.
                            Constant.NOTIFICATION_SHOW_TIME = System.currentTimeMillis() + storage.GetDelayTime();

                            storage.SetNotificationShowTime(Constant.NOTIFICATION_SHOW_TIME);
                        }
                    }

                }
            };

            // The first tick is after 1 s and repeats each 1 s, so isGoodTime sees every minute.
            timer.scheduleAtFixedRate(timerTask, 1000, 1000);
        }
    }

    /**
     * Incremented per post so each notification gets its own id and earlier ones stay visible.
     */
    public static int notificationCounter = 0;

    /**
     * The minute of the device's clock (its time zone's offset included), counted from the epoch,
     * that isGoodTime last matched.
     */
    private long matchedMinute = -1;

    // Stored time values are seconds since midnight; true once in the minute that one of them names.
    private boolean isGoodTime() {

        // Empty slots read as -1 and are skipped, so they match no time.
        for (int i = 0; i < 10; i++) {
            int timeVal = storage.GetNotificationTimevalues("" + i);
            if (timeVal < 0)
                continue;
            // Example: 30600 s gives 510 whole minutes, minute 30 and hour 8, so 08:30.
            int min = (timeVal / 60) % 60;
            int h = (timeVal / 60 - min) / 60;


            // One clock read, so hour, minute and second belong together.
            Time now = new Time(System.currentTimeMillis());
            int ch = now.getHours();
            int cm = now.getMinutes();
            int csec = now.getSeconds();

            System.out.println("--- current time  :" + ch + ":" + cm + ":" + csec + " & good time : " + h + ":" + min);

            long minute = (now.getTime() + TimeZone.getDefault().getOffset(now.getTime())) / 60000;
            if (min == cm && h == ch && minute != matchedMinute) {
                matchedMinute = minute;
                return true;
            }
        }

        return false;
    }

    private void ShowNotification() {
        System.out.println("--- on ShowNotification start");
        Constant.CALL_BACK_CLASS_PATH = storage.GetClassCallBackName();
        Constant.CONTENT_TITLE = storage.GetContentTitle();
        Constant.NOTIFICATION_MSG = storage.GetNotificationMsg();
        Constant.ICON_NAME = storage.GetIconName();
        Constant.PACKAGE_NAME = storage.GetPackageName();

        // An empty package name means nothing was ever stored, so no notification is posted.
        if (Constant.PACKAGE_NAME.length() == 0) {
            System.out.println("--- returning ");
            return;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

        Intent result_intent = new Intent();
        result_intent.setClassName(this, Constant.CALL_BACK_CLASS_PATH);
        result_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, result_intent, PendingIntent.FLAG_UPDATE_CURRENT);


        int icon = getResources().getIdentifier(Constant.ICON_NAME, "drawable", Constant.PACKAGE_NAME);

        builder.setContentIntent(resultPendingIntent);
        builder.setContentTitle(Constant.CONTENT_TITLE);
        builder.setContentText(Constant.NOTIFICATION_MSG);
        builder.setSmallIcon(icon);
        // The notification is removed when tapped, and the tap opens the stored callback activity
        // in a cleared task.
        builder.setAutoCancel(true);
        builder.setOnlyAlertOnce(true);

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        notificationCounter++;
        mNotificationManager.notify(notificationCounter, builder.build());

        System.out.println("--- finish");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, and onCreate
        // then starts the timer again.
        return START_STICKY;
    }

}
