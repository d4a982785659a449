package com.lorsara.debug_log;

import com.lorsara.settings.Config;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileUtil {

    public static final String LOG_FILE = "Enshare_log.txt";

    /**
     * Appends a time-stamped line to the log file beside, not inside, the collection folder.
     */
    public static synchronized void writeLogToFile(String line) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        try (FileWriter writer = new FileWriter(new File(Config.SD_PATH, LOG_FILE), true)) {
            writer.write(time + " " + line + "\n");
        } catch (IOException e) {
            // the log is best effort
        }
    }
}
