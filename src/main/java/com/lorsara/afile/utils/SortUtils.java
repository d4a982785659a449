package com.lorsara.afile.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SortUtils {

    public static final int SORT_NAME = 0;
    public static final int SORT_DATE = 1;
    public static final int SORT_SIZE = 2;

    /**
     * Sorts the paths in place: by name ignoring case, by date (newest first) or by size
     * (largest first); folders always come before files. path is the folder they were listed from.
     */
    public static void sortList(ArrayList<String> list, String path, final int sortOption) {
        Collections.sort(list, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                File fa = new File(a), fb = new File(b);
                if (fa.isDirectory() != fb.isDirectory()) return fa.isDirectory() ? -1 : 1;
                switch (sortOption) {
                    case SORT_DATE:
                        return Long.compare(fb.lastModified(), fa.lastModified());
                    case SORT_SIZE:
                        return Long.compare(fb.length(), fa.length());
                    default:
                        return fa.getName().compareToIgnoreCase(fb.getName());
                }
            }
        });
    }
}
