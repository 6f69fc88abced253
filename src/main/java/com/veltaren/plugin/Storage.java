/*
 * Persists the notification schedule in the private SharedPreferences file "MyPrefs", so
 * NotificationTimerService can reload it whenever it is created again. Each setter takes a new
 * editor and calls commit(), which writes synchronously, so the value is stored before the setter
 * returns and before NotificationClass restarts the service.
 */
package com.veltaren.plugin;

import android.content.Context;
import android.content.SharedPreferences;

public class Storage {
    /**
     * Fetched from the context on first use by either helper and reused afterwards.
     */
    SharedPreferences sharedPref;
    /**
     * Replaced on every GetEditor call; each setter works on the editor it was handed.
     */
    SharedPreferences.Editor editor;
    private Context context;

    public Storage(Context c) {
        context = c;
    }

    /**
     * Fully qualified name of the activity class that a tapped notification opens.
     */
    public void SetClassCallBackName(String name) {
        SharedPreferences.Editor editor = GetEditor();
        editor.putString("class_call_back", name);
        editor.commit();
    }

    /**
     * Unset string keys read as "", and unset numeric keys read as 0 (time slots as -1), which
     * callers treat as not configured.
     */
    public String GetClassCallBackName() {
        return GetSharedPref().getString("class_call_back", "");
    }

    public void SetContentTitle(String name) {
        SharedPreferences.Editor editor = GetEditor();
        editor.putString("content_title", name);
        editor.commit();
    }

    public String GetContentTitle() {
        return GetSharedPref().getString("content_title", "");
    }

    public void SetNotificationMsg(String name) {
        SharedPreferences.Editor editor = GetEditor();
        editor.putString("notification_msg", name);
        editor.commit();
    }

    public String GetNotificationMsg() {
        return GetSharedPref().getString("notification_msg", "");
    }

    /**
     * Epoch milliseconds of the next due post; while it reads 0 the service starts no timer at
     * all.
     */
    public void SetNotificationShowTime(long m) {
        SharedPreferences.Editor editor = GetEditor();
        editor.putLong("notification_timer", m);
        editor.commit();
    }

    public long GetNotificationShowTime() {
        return GetSharedPref().getLong("notification_timer", 0);
    }

    /**
     * Period in milliseconds; above 0 marks a repeating schedule, 0 a schedule of daily times
     * only.
     */
    public void SetDelayTime(long m) {
        SharedPreferences.Editor editor = GetEditor();
        editor.putLong("notification_delay", m);
        editor.commit();
    }

    public long GetDelayTime() {
        return GetSharedPref().getLong("notification_delay", 0);
    }

    public void SetIconName(String name) {
        SharedPreferences.Editor editor = GetEditor();
        editor.putString("icon_name", name);
        editor.commit();
    }

    public String GetIconName() {
        return GetSharedPref().getString("icon_name", "");
    }


    /**
     * An empty package name makes the service return before building any notification.
     */
    public void SetPackageName(String name) {
        SharedPreferences.Editor editor = GetEditor();
        editor.putString("package_name", name);
        editor.commit();
    }

    public String GetPackageName() {
        return GetSharedPref().getString("package_name", "");
    }

    /**
     * Epoch milliseconds; 0 means no bound, since the service checks the start and end times only
     * when they are non-zero.
     */
    public void SetNotificationStartTime(long start_m) {
        SharedPreferences.Editor editor = GetEditor();
        editor.putLong("start_time", start_m);
        editor.commit();
    }

    public long GetNotificationStartTime() {
        return GetSharedPref().getLong("start_time", 0);
    }

    public void SetNotificationEndTime(long end_m) {
        SharedPreferences.Editor editor = GetEditor();
        editor.putLong("end_time", end_m);
        editor.commit();
    }

    public long GetNotificationEndTime() {
        return GetSharedPref().getLong("end_time", 0);
    }

    /**
     * The key is the slot index itself, such as "0" through "9", in the same file as the named
     * keys. An unset slot reads as -1.
     */
    public void SetNotificationTimevalues(String id, int time) {
        SharedPreferences.Editor editor = GetEditor();
        editor.putInt(id, time);
        editor.commit();
    }

    public int GetNotificationTimevalues(String id) {
        return GetSharedPref().getInt(id, -1);
    }

    private SharedPreferences.Editor GetEditor() {
        if (sharedPref == null) {
            sharedPref = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        }
        // edit() returns a fresh editor each time, so changes from separate setters never share a
        // pending batch.
        editor = sharedPref.edit();

        return editor;
    }

    private SharedPreferences GetSharedPref() {
        if (sharedPref == null) {
            sharedPref = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        }
        return sharedPref;
    }

}
