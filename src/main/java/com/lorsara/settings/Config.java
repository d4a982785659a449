package com.lorsara.settings;

import android.os.Environment;

/**
 * Values shared by every screen: the screen size, where files live on this phone, and the
 * device addresses and account that the login sets.
 */
public class Config {
    public static final boolean DEBUG = false;
    public static boolean debug = false;

    public static String SD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();

    public static int vWidth;
    public static int vHeight;
    public static boolean istablet;

    /** http://ADDRESS:9000/, where the device serves its files */
    public static String downloadIP = "";
    /** http://ADDRESS:9000/api/, where the device takes its REST actions */
    public static String apiIP = "";
    /** The device's first disk, e.g. "usb1", from the login's answer */
    public static String partition = "";
    /** "admin" or "guest", from the login's answer */
    public static String user_mode = "";

    public static boolean general_uploading = false;
    public static int music_check = 0;
}
