/*
 * Checks the Unity-facing notification plugin against Robolectric's application. It covers the
 * toast and alert helpers, starting and stopping NotificationTimerService, and the schedules the
 * plugin writes to the MyPrefs shared preferences. setUp takes the object from
 * NotificationClass.instance() and gives it the application context. Each schedule call must store
 * its settings and then stop and restart the timer service, which assertRestarted checks in that
 * order.
 */
package com.veltaren.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NotificationClassTest {

    private Application app;
    private ShadowApplication shadowApp;
    private NotificationClass plugin;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        plugin = NotificationClass.instance();
        plugin.setContext(app);
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("MyPrefs", 0);
    }

    /**
     * Reads the oldest stop request and then the oldest start request, because a restart must both
     * stop and start the timer service.
     */
    private void assertRestarted() {
        assertEquals(NotificationTimerService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
        assertEquals(NotificationTimerService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void toastAndAlertWithoutActivitySubclass() {
        // A plain Activity, not UnityPluginActivity, is enough context for showing the toast and
        // the alert.
        plugin.setContext(Robolectric.setupActivity(android.app.Activity.class));
        plugin.showToast("saved");
        plugin.showAlert("quit?");
        assertEquals("saved", ShadowToast.getTextOfLatestToast());
        assertEquals("quit?", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void startAndStopTheTimerService() {
        plugin.StartService();
        assertEquals(NotificationTimerService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
        plugin.StopNotificationService();
        assertEquals(NotificationTimerService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());

        // UnityPluginActivity has its own start and stop, which are recorded on the activity
        // rather than on the application.
        UnityPluginActivity activity = Robolectric.setupActivity(UnityPluginActivity.class);
        activity.StartService();
        assertEquals(NotificationTimerService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        activity.StopService();
        assertEquals(NotificationTimerService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void repeatingScheduleIsStoredAndServiceRestarted() {
        long before = System.currentTimeMillis();
        // Period 30 is stored as 1800000 ms, which is 30 × 60000, so the period is in minutes. The
        // next fire time is at least now plus that delay.
        plugin.ShowNotification("a.Main", "app_icon", "com.veltaren.plugin", "Daily", "Come back", 30);

        SharedPreferences prefs = prefs();
        assertEquals("a.Main", prefs.getString("class_call_back", null));
        assertEquals("Come back", prefs.getString("notification_msg", null));
        assertEquals(1800000L, prefs.getLong("notification_delay", 0));
        assertTrue(prefs.getLong("notification_timer", 0) >= before + 1800000L);
        assertRestarted();
    }

    @Test
    public void longPeriodDoesNotOverflow() {
        // 40000 minutes is 2400000000 ms, which is beyond Integer.MAX_VALUE (2147483647), so the
        // delay must be computed as a long. The windowed overload must do the same.
        plugin.ShowNotification("a.Main", "app_icon", "com.veltaren.plugin", "T", "M", 40000);
        assertEquals(2400000000L, prefs().getLong("notification_delay", 0));
        plugin.ShowNotification("a.Main", "app_icon", "com.veltaren.plugin", "T", "M", 40000, 0, System.currentTimeMillis() + 60000);
        assertEquals(2400000000L, prefs().getLong("notification_delay", 0));
        // With the window's end a minute away, the next fire time still lies in the future.
        assertTrue(prefs().getLong("notification_timer", 0) > System.currentTimeMillis());
    }

    @Test
    public void windowScheduleRunsOnlyBeforeItsEnd() {
        long now = System.currentTimeMillis();
        // Window start and end are stored as given.
        plugin.ShowNotification("a.Main", "app_icon", "com.veltaren.plugin", "T", "M", 10, now, now + 3600000);
        assertEquals(now + 3600000, prefs().getLong("end_time", 0));
        assertEquals(now, prefs().getLong("start_time", 0));
        assertRestarted();

        // A window that ended an hour ago stops the service and starts nothing.
        plugin.ShowNotification("a.Main", "app_icon", "com.veltaren.plugin", "T", "M", 10, now - 7200000, now - 3600000);
        assertEquals(NotificationTimerService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
        assertNull(shadowApp.getNextStartedService());
    }

    @Test
    public void dailyTimesAreStoredInSlots() {
        long now = System.currentTimeMillis();
        // Each daily time is stored under its list index as the key, and the package name is
        // stored alongside.
        plugin.ShowNotification("a.Main", "app_icon", "com.veltaren.plugin", "T", "M", new int[] {30600, 72000}, now, now + 86400000);
        assertEquals(30600, prefs().getInt("0", -1));
        assertEquals(72000, prefs().getInt("1", -1));
        assertEquals("com.veltaren.plugin", prefs().getString("package_name", null));
        assertRestarted();

        // A shorter list replaces the longer one: its old second time no longer stands.
        plugin.ShowNotification("a.Main", "app_icon", "com.veltaren.plugin", "T", "M", new int[] {36000}, now, now + 86400000);
        assertEquals(36000, prefs().getInt("0", -1));
        assertEquals(-1, prefs().getInt("1", -1));
    }
}
