/*
 * Runs the device jobs against the device provided by DeviceTest: login, listing files by tab,
 * opening a tapped file, download all, and search. Login goes either through the splash with
 * EventMesh extras or through loginWithTheForm. Either way the result is a DocumentActivity whose
 * remote_list shows the device's files. Tests then click tabs and rows and read the outcome from
 * the next started intent, the latest toast or the files on disk. Results that depend on the
 * device replying are awaited with idleUntil rather than assumed ready.
 */
package com.lorsara.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsara.DeviceTest;
import com.lorsara.afile.LoginProcess;
import com.lorsara.afile.MainActivity;
import com.lorsara.afile.StartActivity;
import com.lorsara.http.TransferAgent;
import com.lorsara.player.Player_music;
import com.lorsara.settings.Config;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;

/** Jobs 10, 11, 12 and 14: login, the device's files, opening, downloads and search. */
public class DeviceJobsTest extends DeviceTest {

    /** From the splash, with EventMesh's extras, to the device's documents. */
    private DocumentActivity loginFromEventMesh() throws Exception {
        // EventMesh together with strIP, strUser and strPassword gives the splash the login
        // details, so the form is not used.
        Intent launch = new Intent(app, StartActivity.class).putExtra("EventMesh", true)
                .putExtra("strIP", address()).putExtra("strUser", "admin").putExtra("strPassword", "secret");
        final StartActivity start = Robolectric.buildActivity(StartActivity.class, launch).setup().get();
        // The chain is splash, then login screen, then documents screen; each step waits for the
        // previous one to start the next.
        idleUntil(() -> start.isFinishing());
        launchNext(LoginActivity.class);
        idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        final DocumentActivity files = launchNext(DocumentActivity.class);
        // The login counts as finished once the static photo list is filled and the list shows
        // rows.
        idleUntil(() -> DocumentActivity.Photo_list != null && !shown(files).isEmpty());
        return files;
    }

    @Test
    public void eventMeshLoginShowsTheDevicesFilesAndIsUsedAgainAtTheNextStart() throws Exception {
        DocumentActivity files = loginFromEventMesh();
        assertEquals(Arrays.asList("notes.txt", "report.pdf"), shown(files));
        assertEquals("http://" + address() + "/", Config.downloadIP);
        assertEquals("usb1", Config.partition);
        // Logging in is expected to write a picture list into the device's config folder.
        assertTrue(new File(disk, ".EnGenius_config/picture_list").exists());
        // The music tab filters the same listing down to song.mp3.
        files.findViewById(R.id.tab_music).performClick();
        assertEquals(Arrays.asList("song.mp3"), shown(files));

        // The expected downloadIP now has to come from the saved login, not from launch extras.
        restartWithTheSavedLogin();
        assertEquals("http://" + address() + "/", Config.downloadIP);

        // the login screen shows the saved login: one tap reaches the files
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(address(), ((EditText) login.findViewById(R.id.login_ip)).getText().toString());
        // Clears the queued starts so the wait below sees only the start caused by the login
        // button.
        shadowOf(app).clearNextStartedActivities();
        login.findViewById(R.id.btn_login).performClick();
        idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        launchNext(DocumentActivity.class);
    }

    @Test
    public void theTransfersScreenShownAgainAfterTwoSecondsAwayLogsInAgain() throws Exception {
        loginWithTheForm();
        ActivityController<StatusActivity> transfers = Robolectric.buildActivity(StatusActivity.class).setup();
        // Pausing, then staying away 2.5 seconds (more than two), then resuming must trigger a new
        // login.
        transfers.pause();
        Thread.sleep(2500);
        // Emptied so that the wait can only be satisfied by the login on resume.
        TransferAgent.mUsbPath = new ArrayList<>();
        transfers.resume();
        idleUntil(() -> !TransferAgent.mUsbPath.isEmpty());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        // A wrong password must show login_failed, start no screen and leave mUsbPath empty.
        LoginActivity login = submitLogin("wrong");
        final TextView status = login.findViewById(R.id.login_status);
        idleUntil(() -> status.getText().toString().equals(app.getString(R.string.login_failed)));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(TransferAgent.mUsbPath.isEmpty());
    }

    @Test
    public void tappedFilesOpenDownloadOrStream() throws Exception {
        DocumentActivity files = loginWithTheForm();
        ListView list = files.findViewById(R.id.remote_list);
        // Row 1 of the documents tab is report.pdf, since the list shows notes.txt then
        // report.pdf.
        shadowOf(list).performItemClick(1);
        idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent viewer = shadowOf(app).getNextStartedActivity();
        // A tapped document is downloaded into .Enshare-temp under SD_PATH and passed to a viewer
        // by file uri with the pdf mime type.
        File opened = new File(Config.SD_PATH + "/.Enshare-temp/report.pdf");
        assertEquals("application/pdf", viewer.getType());
        assertEquals(Uri.fromFile(opened), viewer.getData());
        assertEquals("%PDF report", new String(Files.readAllBytes(opened.toPath()), StandardCharsets.UTF_8));

        files.findViewById(R.id.tab_video).performClick();
        shadowOf(list).performItemClick(0);
        // Videos start SenaoVideoPlayer straight away with the device path in video_list, without
        // waiting for a download.
        Intent player = shadowOf(app).getNextStartedActivity();
        assertEquals(SenaoVideoPlayer.class.getName(), player.getComponent().getClassName());
        assertEquals("/usb1/video/clip.mp4", player.getStringArrayExtra("video_list")[0]);
        files.findViewById(R.id.tab_music).performClick();
        shadowOf(list).performItemClick(0);
        assertEquals(Player_music.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        files.findViewById(R.id.tab_photo).performClick();
        shadowOf(list).performItemClick(0);
        Intent pager = shadowOf(app).getNextStartedActivity();
        assertEquals("http://" + address() + "//usb1/pics/photo.jpg", pager.getStringArrayExtra("URLPath")[0]);
    }

    @Test
    public void aPictureWhoseNameHoldsAHashShows() throws Exception {
        // The name holds a space and a hash; in a url, anything after an unescaped # is a fragment
        // and is not requested.
        Files.copy(new File("src/main/res/drawable-nodpi/intro_1.png").toPath(), put("pics/party #2.png", "").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        DocumentActivity files = loginWithTheForm();
        files.findViewById(R.id.tab_photo).performClick();
        shadowOf((ListView) files.findViewById(R.id.remote_list)).performItemClick(0);
        final ImageView image = launchNext(ImagePagerActivity.class).findViewById(R.id.pager_image);
        // Waits for a decoded bitmap of width 96, the width this test expects of the copied
        // intro_1.png.
        idleUntil(() -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 96);
    }

    @Test
    public void downloadAllSavesIntoEnshareSkippingNamesAlreadyThere() throws Exception {
        File enshare = new File(Config.SD_PATH + MainActivity.FILE_PATH);
        enshare.mkdirs();
        // A local notes.txt holding "mine" must survive download all, because names already in
        // Enshare are skipped.
        Files.write(new File(enshare, "notes.txt").toPath(), "mine".getBytes(StandardCharsets.UTF_8));
        DocumentActivity files = loginWithTheForm();
        files.findViewById(R.id.btn_download_all).performClick();
        // Completion is detected only by the download_done toast.
        idleUntil(() -> app.getString(R.string.download_done).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("%PDF report", new String(Files.readAllBytes(new File(enshare, "report.pdf").toPath()), StandardCharsets.UTF_8));
        assertEquals("mine", new String(Files.readAllBytes(new File(enshare, "notes.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void aDocumentGoneFromTheDeviceIsReportedAndLeavesNoFile() throws Exception {
        DocumentActivity files = loginWithTheForm();
        // Deleting report.pdf after the listing means the tap asks for a file the device no longer
        // has.
        assertTrue(new File(disk, "docs/report.pdf").delete());
        shadowOf((ListView) files.findViewById(R.id.remote_list)).performItemClick(1);
        idleUntil(() -> app.getString(R.string.download_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(app).getNextStartedActivity());

        // Download all must add exactly two toasts after this count, the last one being
        // download_failed.
        final int shown = ShadowToast.shownToastCount();
        files.findViewById(R.id.btn_download_all).performClick();
        idleUntil(() -> ShadowToast.shownToastCount() == shown + 2);
        assertEquals(app.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
        File enshare = new File(Config.SD_PATH + MainActivity.FILE_PATH);
        // notes.txt still arrives with the device's content "notes", and the failed report.pdf
        // leaves no file behind.
        assertEquals("notes", new String(Files.readAllBytes(new File(enshare, "notes.txt").toPath()), StandardCharsets.UTF_8));
        assertFalse(new File(enshare, "report.pdf").exists());
    }

    @Test
    public void searchListsTheMatchingFilesEvenWithQuotesAndBackslashes() throws Exception {
        // A name holding double quotes and a backslash tests that both the search request and the
        // parsing of its reply handle them.
        put("docs/say \"hi\\there\".txt", "odd");
        DocumentActivity files = loginWithTheForm();
        ((EditText) files.findViewById(R.id.search_text)).setText("O");
        files.findViewById(R.id.btn_search).performClick();
        idleUntil(() -> ((TextView) files.findViewById(R.id.remote_title)).getText().toString().startsWith("Found"));
        assertEquals(Arrays.asList("notes.txt", "report.pdf", "song.mp3", "photo.jpg"), shown(files));
        // Searching directly for quote, hi, backslash must return the full device path with its
        // quotes and backslash unchanged.
        assertEquals(Arrays.asList("/usb1/docs/say \"hi\\there\".txt"), com.lorsara.Utilities.StatusThread.search("\"hi\\"));
    }
}
