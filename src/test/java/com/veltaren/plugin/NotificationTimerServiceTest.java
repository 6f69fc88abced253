/*
 * Robolectric tests that check when the timer service posts notifications. Each test stores a
 * schedule, either through the shared NotificationClass instance or directly in the "MyPrefs"
 * preferences, then creates the service and polls the shadow NotificationManager for what it
 * posted. Time is steered without touching the real clock: the JVM's default time zone is swapped
 * so that the device's local clock reads a chosen minute, five seconds in. tearDown undoes both
 * the zone and the service, so each test starts from the real zone with no service of its own
 * running.
 */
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

    /**
     * Captured when the test instance is built, before any test shifts the zone, so tearDown can
     * put it back.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private ServiceController<NotificationTimerService> service;

    @After
    public void tearDown() {
        // Only the last service a test assigned to the field is destroyed here; the throwaway
        // service in firesAtStoredTimeAfterProcessRestart was already destroyed inline.
        if (service != null) service.destroy();
        // The default zone is JVM-wide, so leaving a shifted zone would move the local clock for
        // every later test.
        TimeZone.setDefault(zone);
    }

    /**
     * Picks a clock zone in which the current minute began five seconds ago, and returns that
     * minute of the day (hour and minute given) as seconds since midnight: the device's clock, not
     * the wall's.
     */
    private int minuteStartedFiveSecondsAgo(int hour, int minute) {
        long now = System.currentTimeMillis();
        // now % 86400000 is the milliseconds since UTC midnight, so adding this offset makes local
        // time land on hour:minute:05. For example, 07:45 gives a target of 27905000 ms; at
        // 10:00:00 UTC (36000000 ms) the offset is -8095000 ms, and the local clock reads
        // 07:45:05.
        int offset = (int) ((hour * 3600 + minute * 60 + 5) * 1000L - now % 86400000L);
        TimeZone.setDefault(new SimpleTimeZone(offset, "Test"));
        return hour * 3600 + minute * 60;
    }

    /**
     * Reads the hour and minute under the zone in force now, then rezones so that the same minute
     * reads five seconds in.
     */
    private int minuteStartedFiveSecondsAgo() {
        Calendar at = Calendar.getInstance();
        return minuteStartedFiveSecondsAgo(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
    }

    private NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private NotificationClass plugin() {
        NotificationClass plugin = NotificationClass.instance();
        plugin.setContext(RuntimeEnvironment.getApplication());
        return plugin;
    }

    /**
     * Passes one daily time in seconds since midnight, plus a start and end that the tests give as
     * epoch milliseconds.
     */
    private void schedule(int time, long start, long end) {
        plugin().ShowNotification(UnityPluginActivity.class.getName(), "app_icon", "com.veltaren.plugin", "Bonus", "Your bonus is ready",
                new int[] {time}, start, end);
    }

    /**
     * Polls every 100 ms for up to 8 s and then returns the first notification posted, even if
     * fewer than count arrived. If none arrived, get(0) throws IndexOutOfBoundsException.
     */
    private Notification waitForNotification(int count) throws Exception {
        long end = System.currentTimeMillis() + 8000;
        while (shadowOf(notifications()).getAllNotifications().size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        return shadowOf(notifications()).getAllNotifications().get(0);
    }

    @Test
    public void firesAtStoredTimeAfterProcessRestart() throws Exception {
        // The service ran before anything was scheduled, and the minute's second 0 has passed.
        Robolectric.buildService(NotificationTimerService.class).create().destroy();
        long now = System.currentTimeMillis();
        // The window opened a second ago and closes in an hour, so the current instant lies inside
        // it.
        schedule(minuteStartedFiveSecondsAgo(), now - 1000, now + 3600000);
        // The statics are lost with the process; the service reads Storage again.
        Constant.PACKAGE_NAME = "";
        Constant.NOTIFICATION_SHOW_TIME = 1;
        service = Robolectric.buildService(NotificationTimerService.class).create();

        Notification posted = waitForNotification(1);
        assertEquals("Bonus", shadowOf(posted).getContentTitle().toString());
        assertEquals("Your bonus is ready", shadowOf(posted).getContentText().toString());
        // The icon name "app_icon" must resolve to the app_icon drawable of the package passed in.
        assertEquals(R.drawable.app_icon, posted.getSmallIcon().getResId());
        assertEquals(UnityPluginActivity.class.getName(),
                shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
        Thread.sleep(2000);
        // Two seconds later there is still exactly one, so the due minute fires once rather than
        // on every check within it.
        assertEquals(1, shadowOf(notifications()).getAllNotifications().size());
    }

    @Test
    public void firesEachDailyTimeWhenTheClockJumpsWithinAMinute() throws Exception {
        // Both times are to come due within one minute of the real clock.
        if (System.currentTimeMillis() % 60000 > 45000) Thread.sleep(60000 - System.currentTimeMillis() % 60000);
        // After the wait above, at most about 45 s of the real minute have passed, which leaves
        // room for both times to come due before it ends.
        long now = System.currentTimeMillis();
        plugin().ShowNotification(UnityPluginActivity.class.getName(), "app_icon", "com.veltaren.plugin", "Bonus", "Daily",
                new int[] {minuteStartedFiveSecondsAgo(7, 45), 13 * 3600 + 5 * 60}, now - 1000, now + 3600000);
        service = Robolectric.buildService(NotificationTimerService.class).create();
        // This one is the 07:45 time, which the zone has just made current.
        waitForNotification(1);

        // The device's time zone is set so that 13:05 begins a few seconds later.
        minuteStartedFiveSecondsAgo(13, 5);
        waitForNotification(2);
        // Exactly two means each daily time posted once, and the earlier one did not post again
        // after the clock jumped.
        assertEquals(2, shadowOf(notifications()).getAllNotifications().size());
    }

    @Test
    public void repeatingScheduleFiresWhenDue() throws Exception {
        // Schedules a repeating notification; the last argument is 30.
        plugin().ShowNotification(UnityPluginActivity.class.getName(), "app_icon", "com.veltaren.plugin", "Bonus", "Again", 30);
        // Half an hour on, as the device's clock has it: the stored due time has passed.
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefs", 0).edit()
                .putLong("notification_timer", System.currentTimeMillis() - 1000).commit();
        service = Robolectric.buildService(NotificationTimerService.class).create();

        assertEquals("Again", shadowOf(waitForNotification(1)).getContentText().toString());
        long next = RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefs", 0).getLong("notification_timer", 0);
        // 1790000 ms is 29 min 50 s, so the new due time must be about 30 minutes ahead, with 10 s
        // of slack for the time the test itself takes.
        assertTrue(next > System.currentTimeMillis() + 1790000);
    }

    @Test
    public void staysSilentOutsideTheWindowAndItsTimes() throws Exception {
        long now = System.currentTimeMillis();
        // The window opens an hour from now, so the current time slot must not fire.
        schedule(minuteStartedFiveSecondsAgo(), now + 3600000, now + 7200000);
        Constant.NOTIFICATION_SHOW_TIME = 1;
        service = Robolectric.buildService(NotificationTimerService.class).create();
        Thread.sleep(3000);
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        // Destroyed before the second case so that its schedule is read by a fresh service.
        service.destroy();

        // Midnight, with one daily time at noon: the slots left unset match nothing.
        minuteStartedFiveSecondsAgo(0, 0);
        // The window covers now, but the local clock reads 00:00:05, not noon.
        schedule(12 * 3600, now - 1000, now + 3600000);
        service = Robolectric.buildService(NotificationTimerService.class).create();
        Thread.sleep(3000);
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test
    public void bootBroadcastStartsTheService() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Runs the main looper so that the queued broadcast reaches its receiver before the check.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        // getNextStartedService reports the first service started through the application that has
        // not yet been read.
        assertEquals(NotificationTimerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
