/*
 * Robolectric tests of UnityPluginActivity's UI helpers: a toast, an Ok/Cancel alert, and a
 * notification posted directly from the activity. Results are read back through the shadow toast,
 * dialog and NotificationManager.
 */
package com.veltaren.plugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UnityPluginActivityTest {

    @Test
    public void showsToastAndOkCancelAlert() {
        // setupActivity takes the activity through create, start and resume before the helpers are
        // called.
        UnityPluginActivity activity = Robolectric.setupActivity(UnityPluginActivity.class);
        activity.showToast("hello");
        activity.showAlert("are you sure");
        // Runs anything the two calls posted to the main thread, so the toast and dialog exist
        // before they are checked.
        ShadowLooper.idleMainLooper();

        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("are you sure", shadowOf(dialog).getMessage().toString());
        // The labels are checked as fixed English strings.
        assertEquals("Ok", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Cancel", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void postsNotificationZeroWithAppIconOpeningTheClass() {
        UnityPluginActivity activity = Robolectric.setupActivity(UnityPluginActivity.class);
        activity.ShowNotification(UnityPluginActivity.class.getName(), "app_icon", activity.getPackageName(), "Title", "Text", 5);

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by id 0; no other notification id is checked.
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals(R.drawable.app_icon, notification.getSmallIcon().getResId());
        assertEquals("Title", shadowOf(notification).getContentTitle().toString());
        // Tapping the notification must open the class whose name was passed as the first
        // argument.
        assertEquals(UnityPluginActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
