package com.lorsara;

import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;

import com.lorsara.afile.StartActivity;
import com.lorsara.cloud.DocumentActivity;
import com.lorsara.cloud.LoginActivity;
import com.lorsara.cloud.R;
import com.lorsara.http.TransferAgent;
import com.lorsara.settings.Config;
import com.lorsara.stubs.DeviceServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * Base of the tests that talk to the storage device: its stand-in serves a folder made here,
 * whose disk usb1 holds a document, a song, a video and a picture.
 */
public abstract class DeviceTest extends AppTest {

    protected DeviceServer device;
    protected File disk;

    @Before
    public void startDevice() throws Exception {
        File root = Files.createTempDirectory("device").toFile();
        disk = new File(root, "usb1");
        put("docs/report.pdf", "%PDF report");
        put("docs/notes.txt", "notes");
        put("music/song.mp3", "song");
        put("video/clip.mp4", "clip");
        put("pics/photo.jpg", "photo");
        device = new DeviceServer(root, 0, "admin", "secret");
        device.start();
        TransferAgent.mUsbPath = new ArrayList<>();
        Config.downloadIP = Config.apiIP = Config.partition = Config.user_mode = "";
        DocumentActivity.Doc_list = DocumentActivity.Music_list = DocumentActivity.Video_list = DocumentActivity.Photo_list = null;
    }

    @After
    public void stopDevice() {
        device.stop();
    }

    protected File put(String path, String text) throws Exception {
        File file = new File(disk, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    protected String address() {
        return "127.0.0.1:" + device.getPort();
    }

    protected static ArrayList<String> shown(DocumentActivity files) {
        ListView list = files.findViewById(R.id.remote_list);
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add((String) list.getAdapter().getItem(i));
        return names;
    }

    /** The app starts again as a new process: no disks and no lists known, it logs in with the saved login by itself. */
    protected void restartWithTheSavedLogin() throws Exception {
        TransferAgent.mUsbPath = new ArrayList<>();
        Config.downloadIP = "";
        DocumentActivity.Doc_list = DocumentActivity.Music_list = DocumentActivity.Video_list = DocumentActivity.Photo_list = null;
        Robolectric.buildActivity(StartActivity.class).setup();
        idleUntil(() -> !TransferAgent.mUsbPath.isEmpty());
    }

    /** Fills the login form for this device and sends it. */
    protected LoginActivity submitLogin(String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_ip)).setText(address());
        ((EditText) login.findViewById(R.id.login_user)).setText("admin");
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    /** Logs in with the form and waits for the device's documents. */
    protected DocumentActivity loginWithTheForm() throws Exception {
        submitLogin("secret");
        idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        final DocumentActivity files = launchNext(DocumentActivity.class);
        idleUntil(() -> DocumentActivity.Photo_list != null && !shown(files).isEmpty());
        return files;
    }
}
