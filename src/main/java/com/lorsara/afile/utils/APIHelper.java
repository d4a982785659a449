/*
 * Holds a first-login flag, true until setIsFirstLogin changes it.
 */
package com.lorsara.afile.utils;

public class APIHelper {

    private static boolean isFirstLogin = true;

    public static void setIsFirstLogin(boolean firstLogin) {
        isFirstLogin = firstLogin;
    }
}
