/*
 * Drives the main screen under Robolectric and checks two things. Each button click is checked by
 * taking the next started activity with launchNext. Shared-file intents (single, multiple,
 * unreadable and content-provider backed) are checked by looking in the Enshare folder at
 * Config.SD_PATH + MainActivity.FILE_PATH. The file-uri tests poll with idleUntil and only accept
 * a copy whose length is complete, while the provider test asserts as soon as setup returns.
 * GmailProvider reads its static attachment field, so that field must be set before the provider
 * is registered and the activity is built.
 */
package com.lorsara.afile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.lorsara.AppTest;
import com.lorsara.afile.utils.SimpleUtils.ExplorerType;
import com.lorsara.cloud.LoginActivity;
import com.lorsara.cloud.R;
import com.lorsara.settings.Config;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

/** Jobs 3 and 4: the main screen and sharing files into the app. */
public class MainActivityTest extends AppTest {

    @Test
    public void eachItemOpensItsScreen() {
        // setup() runs create, start and resume, so the click listeners exist before any click is
        // performed.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // buttons and types are parallel arrays: index i pairs a button with the explorer type its
        // screen must receive, e.g. btn_photo at index 2 expects ExplorerType.ALBUM.
        int[] buttons = {R.id.btn_doc, R.id.btn_video, R.id.btn_photo, R.id.btn_music, R.id.btn_all};
        ExplorerType[] types = {ExplorerType.DOCUMENT, ExplorerType.VIDEO, ExplorerType.ALBUM, ExplorerType.MUSIC, ExplorerType.ALL};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            // The type travels as a Serializable extra under intent_extra_explorer_type and is
            // compared with the expected enum constant.
            assertEquals(types[i], launchNext(ExplorerActivity.class).getIntent().getSerializableExtra("intent_extra_explorer_type"));
        }
        main.findViewById(R.id.btn_info).performClick();
        // The intro must report that it was opened from the main screen.
        assertTrue(launchNext(IntroActivity.class).isFromMain());
        main.findViewById(R.id.textView_lock).performClick();
        launchNext(ScreenLockConfigActivity.class);
        main.findViewById(R.id.text_msg_center).performClick();
        launchNext(MessageCenterActivity.class);
        main.findViewById(R.id.textView_st).performClick();
        launchNext(LoginActivity.class);
        // Opening the login screen is expected to finish the main screen; no other button here is
        // checked for that.
        assertTrue(main.isFinishing());
    }

    @Test
    public void lockIconFollowsTheLockSetting() {
        // The lock flag is saved before the activity is built, so the icon can reflect it during
        // setup.
        ScreenLockActivity.savePinEnable(app, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // getCreatedFromResId reports which drawable resource the view's background was loaded
        // from.
        assertEquals(R.drawable.ic_lock,
                shadowOf(main.findViewById(R.id.lock_icon).getBackground()).getCreatedFromResId());
    }

    /**
     * Writes the text as UTF-8 into the cache dir and returns the file to share; for ASCII text
     * the byte length equals the character count.
     */
    private File shared(String name, String text) throws Exception {
        File file = new File(app.getCacheDir(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private File inEnshare(String name) {
        // An empty name yields the Enshare folder itself, which the fresh-install test uses.
        return new File(Config.SD_PATH + MainActivity.FILE_PATH, name);
    }

    @Test
    public void sharedFilesAreCopiedIntoEnshareOnAFreshInstall() throws Exception {
        // On a fresh install the Enshare folder must not exist before the first share.
        assertTrue(!inEnshare("").exists());
        Intent one = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared("notes.txt", "one")));
        Robolectric.buildActivity(MainActivity.class, one).setup();
        // Waits for all 3 bytes of "one", not just for the file to exist, so a half-written copy
        // does not end the wait.
        idleUntil(() -> inEnshare("notes.txt").length() == 3);

        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(Uri.fromFile(shared("a.pdf", "pdf")));
        uris.add(Uri.fromFile(shared("b.mp3", "music")));
        // ACTION_SEND_MULTIPLE carries its uris as a parcelable ArrayList under the same
        // EXTRA_STREAM key.
        Intent many = new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        Robolectric.buildActivity(MainActivity.class, many).setup();
        // The expected lengths are the UTF-8 byte counts of the contents: "pdf" is 3 and "music"
        // is 5.
        idleUntil(() -> inEnshare("a.pdf").length() == 3 && inEnshare("b.mp3").length() == 5);
    }

    @Test
    public void aSharedFileThatCannotBeCopiedIsReported() throws Exception {
        // gone.txt is never written, so the uri points at no file and the copy has to fail.
        File gone = new File(app.getCacheDir(), "gone.txt");
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(gone))).setup();
        // The failure is observed only through the latest toast matching R.string.file_not_share.
        idleUntil(() -> app.getString(R.string.file_not_share).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Gmail's attachment provider, as the phone would have it. */
    public static class GmailProvider extends ContentProvider {
        /**
         * Static because the system creates the provider instance; the test assigns it before
         * setupContentProvider so openFile has a file to serve.
         */
        static File attachment;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Whatever the uri, returns one row whose DISPLAY_NAME, report.pdf, becomes the saved
            // file's name.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{"report.pdf"});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the attachment read-only; the saved copy must end up with exactly these bytes.
            return ParcelFileDescriptor.open(attachment, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "application/pdf";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void gmailAttachmentIsSavedAndItsOlderDownloadCleared() throws Exception {
        GmailProvider.attachment = shared("att", "attached");
        // Registers the provider under the authority used in the share uri, so the content
        // resolver routes that uri to it.
        Robolectric.setupContentProvider(GmailProvider.class, "com.google.android.gm.sapi");
        // A one-byte report.pdf in Download, with the same name as the attachment, is the older
        // download that the share must delete.
        File older = new File(Config.SD_PATH + "/Download", "report.pdf");
        older.getParentFile().mkdirs();
        Files.write(older.toPath(), new byte[1]);
        Intent intent = new Intent(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.google.android.gm.sapi/me/attachment/1"));
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Read without polling, so this copy must already be complete when setup returns.
        assertEquals("attached", new String(Files.readAllBytes(inEnshare("report.pdf").toPath()), StandardCharsets.UTF_8));
        assertTrue(!older.exists());
    }
}
