package com.lorsara.customui;

import android.os.Handler;

/**
 * The handlers that the download screens register to hear that a batch download ended.
 */
public class PopMenu {
    public static Handler mHandler_folderview_download;
    public static Handler mHandler_download;
    public static Handler mHandler_grid_download;
    public static Handler mHandler_gallery_download;
}
