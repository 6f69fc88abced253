/*
 * Process-wide static settings for the current notification: scheduling calls and the timer
 * service write them, and posting code reads them.
 */
package com.veltaren.plugin;

public class Constant {

    public static String  CALL_BACK_CLASS_PATH = "";
    public static long NOTIFICATION_SHOW_TIME = 60000;
    public static String NOTIFICATION_MSG = "";
    public static String CONTENT_TITLE = "";
    public static String ICON_NAME = "";
    public static String PACKAGE_NAME = "";

    public static long NOTIFICATION_END_TIME = 0;
    public static long NOTIFICATION_START_TIME = 0;

}
