package com.veltaren.plugin;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Wrapper over the private "MyPrefs" preferences file; every setter commits synchronously so a
 * separately running service reads current values.
 */
public class Storage {
    SharedPreferences sharedPref;
    SharedPreferences.Editor editor;
    private Context context;

    public Storage(Context c) {
        context = c;
    }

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
        String name = GetSharedPref().getString("class_call_back", "");

        return name;
    }

    public void SetContentTitle(String name) {
        SharedPreferences.Editor editor = GetEditor();
        editor.putString("content_title", name);
        editor.commit();
    }

    public String GetContentTitle() {
        String title = GetSharedPref().getString("content_title", "");
        return title;
    }

    public void SetNotificationMsg(String name) {
        SharedPreferences.Editor editor = GetEditor();
        editor.putString("notification_msg", name);
        editor.commit();
    }

    public String GetNotificationMsg() {
        String msg = GetSharedPref().getString("notification_msg", "");
        return msg;
    }

    public void SetNotificationShowTime(long m) {
        SharedPreferences.Editor editor = GetEditor();
        editor.putLong("notification_timer", m);
        editor.commit();
    }

    public long GetNotificationShowTime() {
        long m = GetSharedPref().getLong("notification_timer", 0);
        return m;
    }

    public void SetDelayTime(long m) {
        SharedPreferences.Editor editor = GetEditor();
        editor.putLong("notification_delay", m);
        editor.commit();
    }

    public long GetDelayTimer() {
        long m = GetSharedPref().getLong("notification_delay", 0);
        return m;
    }

    public void SetIconName(String name) {
        SharedPreferences.Editor editor = GetEditor();
        editor.putString("icon_name", name);
        editor.commit();
    }

    public String GetIconName() {
        String name = GetSharedPref().getString("icon_name", "");
        return name;
    }


    public void SetPackageName(String name) {
        SharedPreferences.Editor editor = GetEditor();
        editor.putString("package_name", name);
        editor.commit();
    }

    public String GetPackageName() {
        String name = GetSharedPref().getString("package_name", "");
        return name;
    }

    public void SetNotificationStartTime(long start_m) {
        SharedPreferences.Editor editor = GetEditor();
        editor.putLong("start_time", start_m);
        editor.commit();
    }

    public long GetNotificationStartTime() {
        long m = GetSharedPref().getLong("start_time", 0);
        return m;
    }

    public void SetNotificationEndTime(long end_m) {
        SharedPreferences.Editor editor = GetEditor();
        editor.putLong("end_time", end_m);
        editor.commit();
    }

    public long GetNotificationEndTime() {
        long m = GetSharedPref().getLong("end_time", 0);
        return m;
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
        int time = GetSharedPref().getInt(id, -1);
        return time;
    }

    /**
     * The preferences object is loaded on first use, and a new editor is made on each call.
     */
    private SharedPreferences.Editor GetEditor() {
        if (sharedPref == null) {
            sharedPref = context.getSharedPreferences("MyPrefs", context.MODE_PRIVATE);
        }
        editor = sharedPref.edit();

        return editor;
    }

    private SharedPreferences GetSharedPref() {
        if (sharedPref == null) {
            sharedPref = context.getSharedPreferences("MyPrefs", context.MODE_PRIVATE);
        }
        return sharedPref;
    }

}
