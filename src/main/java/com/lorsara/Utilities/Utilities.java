package com.lorsara.Utilities;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Utilities {

    public static final String PREF_LANGUAGE = "language";

    /**
     * The saved language: "TW", "EN" or "AUTO", the default.
     */
    public static String getLanguage(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_LANGUAGE, "AUTO");
    }

    /**
     * Encodes each path segment for a URL and keeps the "/" between them, e.g.
     * "usb1/my docs/a.pdf" gives "usb1/my%20docs/a.pdf".
     */
    public static String UrlEnCode(String path) {
        String[] segments = path.split("/", -1);
        StringBuilder encoded = new StringBuilder();
        try {
            for (int i = 0; i < segments.length; i++) {
                if (i > 0) encoded.append('/');
                encoded.append(URLEncoder.encode(segments[i], "UTF-8").replace("+", "%20"));
            }
        } catch (UnsupportedEncodingException e) {
            return path;
        }
        return encoded.toString();
    }
}
