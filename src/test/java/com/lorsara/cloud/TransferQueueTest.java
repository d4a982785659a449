/*
 * Exercises the transfer queue. Work is queued through Status_service.addTransfer or an upload
 * from the explorer. runQueue then runs each started Status_service the way the system would, and
 * results are read from StatusActivity's static lists. history_status holds paths in order and
 * history_status_type a parallel code, with 0 for a done download, 1 for a done upload and 3 for a
 * failure. The device's document_list and the Enshare folder confirm what actually moved, and a
 * slow local HttpServer lets a running download be cancelled part-way.
 */
package com.lorsara.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;

import com.lorsara.DeviceTest;
import com.lorsara.Utilities.StatusThread;
import com.lorsara.afile.ExplorerActivity;
import com.lorsara.afile.MainActivity;
import com.lorsara.settings.Config;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Jobs 13 and 15: the transfer queue, its screen and its history, and uploads from the collection. */
public class TransferQueueTest extends DeviceTest {

    /** Runs the queue's service as the system would, until the history holds that many entries. */
    private void runQueue(final int history) throws Exception {
        // Drains every queued service start; only Status_service intents are run, each through
        // create and one startCommand with start id 1.
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(Status_service.class.getName()))
                Robolectric.buildService(Status_service.class, started).create().startCommand(0, 1);
        }
        // With 0, as in the long-press test, the wait passes while the history is still empty.
        idleUntil(() -> StatusActivity.history_status.size() == history);
    }

    private File local(String name, String text) throws Exception {
        // Creates the Enshare folder if needed and writes the text into it as UTF-8.
        File file = new File(Config.SD_PATH + MainActivity.FILE_PATH, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Puts the files into the collection, selects all of its documents page and presses Upload. */
    private void uploadFromTheCollection(String... names) throws Exception {
        for (String name : names) local(name, name);
        shadowOf(app).clearNextStartedActivities();
        // btn_doc opens the explorer on the documents page.
        Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.btn_doc).performClick();
        ExplorerActivity explorer = launchNext(ExplorerActivity.class);
        // Idles the looper so the list rows exist before the long press.
        shadowOf(Looper.getMainLooper()).idle();
        // A long press on the first row starts selection, which is when select_all is used.
        row(explorer, 0).performLongClick();
        CheckBox all = explorer.findViewById(R.id.select_all);
        // Clicks only when unchecked, because clicking a checked box would clear the selection.
        if (!all.isChecked()) all.performClick();
        explorer.findViewById(R.id.btn_upload).performClick();
    }

    private List<String> devicesDocumentList() throws Exception {
        // Sorted so the check does not depend on the order in which the device writes lines.
        List<String> lines = Files.readAllLines(new File(disk, ".EnGenius_config/document_list").toPath());
        Collections.sort(lines);
        return lines;
    }

    @Test
    public void anUploadFromTheCollectionShowsAmongTheDevicesFiles() throws Exception {
        loginWithTheForm();
        uploadFromTheCollection("fresh.pdf");
        runQueue(1);
        // A single entry of type 1 means one finished upload.
        assertEquals(Arrays.asList("1"), StatusActivity.history_status_type);
        // Uploads land at the device's /usb1 root, not under docs, and are added to the document
        // list.
        assertEquals(Arrays.asList("/usb1/docs/notes.txt", "/usb1/docs/report.pdf", "/usb1/fresh.pdf"), devicesDocumentList());
        final DocumentActivity files = Robolectric.buildActivity(DocumentActivity.class).setup().get();
        idleUntil(() -> shown(files).contains("fresh.pdf"));
    }

    @Test
    public void uploadsAfterAStartWhoseOwnLoginIsTheOnlyOneJoinTheDevicesList() throws Exception {
        loginWithTheForm();
        // After the restart the saved login is the only login, and uploads must still reach the
        // device's list.
        restartWithTheSavedLogin();
        uploadFromTheCollection("fresh2.txt", "fresh3.pdf");
        runQueue(2);
        assertEquals(Arrays.asList("1", "1"), StatusActivity.history_status_type);
        assertEquals(Arrays.asList("/usb1/docs/notes.txt", "/usb1/docs/report.pdf", "/usb1/fresh2.txt", "/usb1/fresh3.pdf"),
                devicesDocumentList());
    }

    @Test
    public void queuedDownloadsAndAnUploadRunInTurnIntoTheHistory() throws Exception {
        DocumentActivity files = loginWithTheForm();
        ListView list = files.findViewById(R.id.remote_list);
        // Long-presses row 1 (report.pdf), then row 0 (notes.txt); the history shows them running
        // in that order.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        File upload = local("up.txt", "uploaded");
        Config.general_uploading = true;
        Status_service.addTransfer(app, upload.getPath(), null, StatusThread.UPLOAD_TYPE);
        runQueue(3);
        // The history follows queue order: both downloads first, then the upload.
        assertEquals(Arrays.asList("/usb1/docs/report.pdf", "/usb1/docs/notes.txt", upload.getPath()), StatusActivity.history_status);
        assertEquals(Arrays.asList("0", "0", "1"), StatusActivity.history_status_type);
        assertEquals(0, StatusActivity.running_status.size());
        // local("x", "") is used only for its path; resolveSibling gives notes.txt next to it in
        // Enshare.
        assertEquals("notes", new String(Files.readAllBytes(local("x", "").toPath().resolveSibling("notes.txt")), StandardCharsets.UTF_8));
        // The upload lands at the root of the device's disk.
        assertEquals("uploaded", new String(Files.readAllBytes(new File(disk, "up.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void aFailedUploadHeadsTheHistoryWhichComesBackAfterARestart() throws Exception {
        loginWithTheForm();
        File mine = local("gone.pdf", "mine");
        // Queues a good download, an upload of a file that does not exist, and a download of a
        // file the device does not have.
        Status_service.addTransfer(app, "/usb1/docs/notes.txt", Config.SD_PATH + MainActivity.FILE_PATH, StatusThread.DOWNLOAD_TYPE);
        Status_service.addTransfer(app, Config.SD_PATH + "/missing.txt", null, StatusThread.UPLOAD_TYPE);
        Status_service.addTransfer(app, "/usb1/docs/gone.pdf", Config.SD_PATH + MainActivity.FILE_PATH, StatusThread.DOWNLOAD_TYPE);
        runQueue(3);
        // The failed upload comes first although it was queued second, while the two downloads
        // keep their order.
        assertEquals(Arrays.asList(Config.SD_PATH + "/missing.txt", "/usb1/docs/notes.txt", "/usb1/docs/gone.pdf"), StatusActivity.history_status);
        // Code 3 marks a failure, so both the missing upload and the gone download have failed.
        assertEquals(Arrays.asList("3", "0", "3"), StatusActivity.history_status_type);
        assertEquals("a failed download leaves the user's own file", "mine",
                new String(Files.readAllBytes(mine.toPath()), StandardCharsets.UTF_8));

        // Clearing the in-memory lists shows that building the screen reloads the history from
        // storage.
        StatusActivity.history_status.clear();
        StatusActivity.history_status_type.clear();
        StatusActivity screen = Robolectric.buildActivity(StatusActivity.class).setup().get();
        assertEquals(Arrays.asList(Config.SD_PATH + "/missing.txt", "/usb1/docs/notes.txt", "/usb1/docs/gone.pdf"), StatusActivity.history_status);
        assertEquals(Arrays.asList("3", "0", "3"), StatusActivity.history_status_type);
        // One list row per history entry.
        assertEquals(3, ((ListView) screen.findViewById(R.id.status_list)).getAdapter().getCount());
    }

    @Test
    public void aLongPressTakesTheRunningDownloadOutAndTheQueueGoesOn() throws Exception {
        loginWithTheForm();
        // Saved so the real device address can be restored once the slow download is running.
        String device = Config.downloadIP;
        // a device that sends part of a file, then waits until the test lets it go on
        final CountDownLatch more = new CountDownLatch(1);
        // Port 0 asks for any free port, which is read back below.
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/", exchange -> {
            // Announces 200000 bytes but sends only 100000, then waits up to 10 seconds on the
            // latch before sending the rest.
            exchange.sendResponseHeaders(200, 200000);
            exchange.getResponseBody().write(new byte[100000]);
            exchange.getResponseBody().flush();
            try {
                more.await(10, TimeUnit.SECONDS);
                exchange.getResponseBody().write(new byte[100000]);
            } catch (Exception e) {
                // the app hung up
            }
            exchange.close();
        });
        slow.start();
        // Set before the queue starts, so big.bin is fetched from the slow server.
        Config.downloadIP = "http://127.0.0.1:" + slow.getAddress().getPort() + "/";
        String enshare = Config.SD_PATH + MainActivity.FILE_PATH;
        Status_service.addTransfer(app, "/usb1/big.bin", enshare, StatusThread.DOWNLOAD_TYPE);
        Status_service.addTransfer(app, "/usb1/docs/notes.txt", enshare, StatusThread.DOWNLOAD_TYPE);
        // Built before the queue runs, so that row 0 of its list is the running download.
        ListView list = Robolectric.buildActivity(StatusActivity.class).setup().get().findViewById(R.id.status_list);
        runQueue(0);
        // Waits until some bytes of big.bin have arrived, so the cancel hits a transfer already in
        // progress.
        idleUntil(() -> (Long) StatusActivity.running_status.get(0).get("currentFileSize") > 0);
        // Restored before the cancel, so the next queued download, notes.txt, comes from the real
        // device.
        Config.downloadIP = device;
        // A long press on row 0 removes the running download from the queue.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // Releases the server so its handler can finish whether or not the app is still reading.
        more.countDown();
        idleUntil(() -> StatusActivity.history_status.size() == 1);
        slow.stop(0);
        assertEquals(Arrays.asList("/usb1/docs/notes.txt"), StatusActivity.history_status);
        // Both the running list and the service's thread ids must be empty once the queue is done.
        assertEquals(0, StatusActivity.running_status.size() + Status_service.threadIDs.size());
        // The cancelled download must delete the part it had already written.
        assertFalse("no partial file", new File(enshare, "big.bin").exists());
    }
}
