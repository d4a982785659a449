package com.lorsara.afile.utils;

import android.app.Activity;

import com.lorsara.Utilities.TypeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class SimpleUtils {

    public enum ExplorerType {
        DOCUMENT, VIDEO, ALBUM, MUSIC, ALL
    }

    /**
     * Bytes as a short text with one decimal, e.g. 1536 gives "1.5 KB".
     */
    public static String formatCalculatedSize(long size) {
        if (size < 1024) return size + " B";
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = size;
        int unit = -1;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }

    /**
     * The absolute paths of the entries in path that are of the given type by TypeUtil's rules;
     * ALL keeps every entry. A missing folder gives an empty list.
     */
    public static ArrayList<String> listFiles(String path, Activity activity, ExplorerType type) {
        ArrayList<String> result = new ArrayList<>();
        File[] files = new File(path).listFiles();
        if (files == null) return result;
        for (File f : files) {
            String name = f.getName();
            boolean keep;
            switch (type) {
                case DOCUMENT:
                    keep = TypeUtil.isDocumentTypeByFilenameExtension(name);
                    break;
                case VIDEO:
                    keep = TypeUtil.isVideoTypeByFilenameExtension(name);
                    break;
                case ALBUM:
                    keep = TypeUtil.isImageTypeByFilenameExtension(name);
                    break;
                case MUSIC:
                    keep = TypeUtil.isMusicTypeByFilenameExtension(name);
                    break;
                default:
                    keep = true;
            }
            if (keep) result.add(f.getAbsolutePath());
        }
        return result;
    }
}
