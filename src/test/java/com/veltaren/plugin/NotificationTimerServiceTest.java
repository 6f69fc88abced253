package com.veltaren.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class NotificationTimerServiceTest {

    private final TimeZone zone = TimeZone.getDefault();
    private ServiceController<NotificationTimerService> service;

    @After
    public void tearDown() {
        if (service != null) service.destroy();
        TimeZone.setDefault(zone);
    }

    /**
     * Picks a clock zone in which second 0 of a minute comes about two seconds from now, and
     * returns that minute as seconds since midnight: the device's clock, not the wall's.
     */
    private int nextSlotInTwoSeconds() {
        long target = System.currentTimeMillis() + 2500;
        int offset = (int) -(target % 60000);
        TimeZone.setDefault(new SimpleTimeZone(offset, "Test"));
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(target);
        return at.get(Calendar.HOUR_OF_DAY) * 3600 + at.get(Calendar.MINUTE) * 60;
    }

    private NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void schedule(long start, long end) {
        NotificationClass plugin = NotificationClass.instance();
        plugin.setContext(RuntimeEnvironment.getApplication());
        plugin.ShowNotification(UnityPluginActivity.class.getName(), "app_icon", "com.veltaren.plugin", "Bonus", "Your bonus is ready",
                new int[] {nextSlotInTwoSeconds()}, start, end);
    }

    @Test
    public void firesAtStoredTimeAfterProcessRestart() throws Exception {
        long now = System.currentTimeMillis();
        schedule(now - 1000, now + 3600000);
        // The statics are lost with the process; the service reads Storage again.
        Constant.PACKAGE_NAME = "";
        Constant.NOTIFICATION_SHOW_TIME = 1;
        service = Robolectric.buildService(NotificationTimerService.class).create();

        long end = System.currentTimeMillis() + 8000;
        while (shadowOf(notifications()).getAllNotifications().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        Notification posted = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("Bonus", shadowOf(posted).getContentTitle().toString());
        assertEquals("Your bonus is ready", shadowOf(posted).getContentText().toString());
        assertEquals(R.drawable.app_icon, posted.getSmallIcon().getResId());
        assertEquals(UnityPluginActivity.class.getName(),
                shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void staysSilentOutsideTheWindow() throws Exception {
        long now = System.currentTimeMillis();
        schedule(now + 3600000, now + 7200000);
        Constant.NOTIFICATION_SHOW_TIME = 1;
        service = Robolectric.buildService(NotificationTimerService.class).create();

        Thread.sleep(4000);
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test
    public void bootBroadcastStartsTheService() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(NotificationTimerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
