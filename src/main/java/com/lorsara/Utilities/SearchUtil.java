package com.lorsara.Utilities;

import java.io.File;

public class SearchUtil {

    /**
     * Deletes the files in folder whose name up to the first dot is baseName, so that a file
     * saved again under the same name leaves no older copy behind.
     */
    public void searchFileInCollection(String baseName, String folder) {
        File[] files = new File(folder).listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isFile() && f.getName().split("\\.")[0].equals(baseName)) f.delete();
        }
    }
}
