/*
 * On any broadcast delivered to it, starts NotificationTimerService; if the service was not
 * running, its creation reloads the schedule from Storage and resumes the timer.
 */
package com.veltaren.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class NotificationTimerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        System.out.println("--- on NotificationTimerReceiver");
        Toast.makeText(context, "NotificationTimerReceiver", Toast.LENGTH_LONG);

        Intent mServiceIntent = new Intent(context, NotificationTimerService.class);
        context.startService(mServiceIntent);
    }
}
