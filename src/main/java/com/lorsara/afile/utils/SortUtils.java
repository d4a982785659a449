package com.lorsara.afile.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SortUtils {

    public static final int SORT_NAME = 0;

    /**
     * Sorts the paths in place by name, ignoring case. path is the folder they were listed from;
     * SORT_NAME is the one sortOption there is.
     */
    public static void sortList(ArrayList<String> list, String path, int sortOption) {
        Collections.sort(list, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return new File(a).getName().compareToIgnoreCase(new File(b).getName());
            }
        });
    }
}
