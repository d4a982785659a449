/*
 * Tests the collection page, ExplorerActivity, over five files written before each test into the
 * app's folder on external storage: two documents, a song, a picture and a clip. Each test opens
 * the page for one ExplorerType through the intent extra and lets the main looper settle. It then
 * acts on rows of the RecyclerView that AppTest's list and row helpers lay out. Uploads land in
 * StatusActivity's static queue, which AppTest empties before each test, so the queue's size and
 * order can be asserted exactly.
 */
package com.lorsara.afile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsara.AppTest;
import com.lorsara.afile.database.BookmarksHelper;
import com.lorsara.afile.utils.SimpleUtils.ExplorerType;
import com.lorsara.cloud.R;
import com.lorsara.cloud.StatusActivity;
import com.lorsara.cloud.Status_service;
import com.lorsara.settings.Config;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;

/** Job 9: the collection page. */
public class ExplorerActivityTest extends AppTest {

    private File folder;

    @Before
    public void makeCollection() throws Exception {
        folder = new File(Config.SD_PATH + MainActivity.FILE_PATH);
        folder.mkdirs();
        // Each file holds its own name as bytes, so "A.pdf" is 5 bytes long, which is the "5 B"
        // that the detail text is checked for.
        for (String name : new String[]{"b.txt", "A.pdf", "song.mp3", "photo.jpg", "clip.mp4"})
            Files.write(new File(folder, name).toPath(), name.getBytes());
    }

    private ExplorerActivity open(ExplorerType type) {
        Intent intent = new Intent(app, ExplorerActivity.class).putExtra("intent_extra_explorer_type", type);
        ExplorerActivity explorer = Robolectric.buildActivity(ExplorerActivity.class, intent).setup().get();
        // Work that the activity posted during setup runs here, before any row is read.
        shadowOf(Looper.getMainLooper()).idle();
        return explorer;
    }

    private static String name(ExplorerActivity explorer, int position) {
        return ((TextView) row(explorer, position).findViewById(R.id.top_view)).getText().toString();
    }

    @Test
    public void documentsAreListedWithSizeAndDateAndOpen() {
        ExplorerActivity explorer = open(ExplorerType.DOCUMENT);
        // DOCUMENT keeps only the two documents, with A.pdf expected in row 0 and b.txt in row 1.
        assertEquals(2, list(explorer).getAdapter().getItemCount());
        assertEquals("A.pdf", name(explorer, 0));
        assertEquals("b.txt", name(explorer, 1));
        String detail = ((TextView) row(explorer, 0).findViewById(R.id.dateview)).getText().toString();
        // The detail is the size, then a comma, then a year-month-day date whose month and day may
        // have one or two digits.
        assertTrue(detail, detail.matches("5 B, \\d{4}-\\d{1,2}-\\d{1,2}"));
        assertEquals(R.drawable.pdf, shadowOf(((ImageView) row(explorer, 0).findViewById(R.id.row_image)).getDrawable()).getCreatedFromResId());

        row(explorer, 0).performClick();
        // The row click is expected to start a viewer whose type comes from the .pdf ending and
        // whose data is the file's own URI.
        Intent viewer = shadowOf(app).getNextStartedActivity();
        assertEquals("application/pdf", viewer.getType());
        assertEquals(Uri.fromFile(new File(folder, "A.pdf")), viewer.getData());
    }

    @Test
    public void heartTogglesTheBookmark() {
        // MUSIC shows only song.mp3, so row 0 is always that file.
        ExplorerActivity explorer = open(ExplorerType.MUSIC);
        String path = new File(folder, "song.mp3").getAbsolutePath();
        row(explorer, 0).findViewById(R.id.img_bookmark).performClick();
        assertTrue(new BookmarksHelper(app).isBookmarkExist("bookmarks", path));
        // After the first click the heart is expected to show the filled drawable. A second click
        // then removes the path from the "bookmarks" table.
        ImageView heart = row(explorer, 0).findViewById(R.id.img_bookmark);
        assertEquals(R.drawable.btn_heart_h, shadowOf(heart.getDrawable()).getCreatedFromResId());
        heart.performClick();
        assertFalse(new BookmarksHelper(app).isBookmarkExist("bookmarks", path));
    }

    @Test
    public void filterNarrowsTheList() {
        ExplorerActivity explorer = open(ExplorerType.ALL);
        assertEquals(5, list(explorer).getAdapter().getItemCount());
        ((EditText) explorer.findViewById(R.id.filter)).setText("O");
        assertEquals(2, list(explorer).getAdapter().getItemCount());
        ((EditText) explorer.findViewById(R.id.filter)).setText("");
        assertEquals(5, list(explorer).getAdapter().getItemCount());
    }

    @Test
    public void uploadQueuesTheFilesCheckedOnScreenAfterTheFilterChanged() {
        ExplorerActivity explorer = open(ExplorerType.ALL);
        // A long click starts multi-select with row 0 checked, and the plain click then checks row
        // 4. Photo.jpg must be neither of these rows, or the click after filtering would uncheck
        // it. So the two checked files are song.mp3 and one file that the "o" filter then hides.
        row(explorer, 0).performLongClick();
        row(explorer, 4).performClick();
        ((EditText) explorer.findViewById(R.id.filter)).setText("o");
        assertEquals("photo.jpg", name(explorer, 0));
        ImageView songBox = row(explorer, 1).findViewById(R.id.row_image_checkbox);
        // Song.mp3 has moved to row 1 and still shows as checked, so checks follow the file rather
        // than the row position.
        assertEquals(R.drawable.btn_list_check, shadowOf(songBox.getDrawable()).getCreatedFromResId());
        row(explorer, 0).performClick();
        explorer.findViewById(R.id.btn_upload).performClick();
        // Only the files checked and still on screen are queued, in on-screen order: photo.jpg and
        // then song.mp3. The checked file that the filter hid is left out.
        assertEquals(2, StatusActivity.running_status.size());
        assertEquals(new File(folder, "photo.jpg").getAbsolutePath(), StatusActivity.running_status.get(0).get("filename"));
        assertEquals(new File(folder, "song.mp3").getAbsolutePath(), StatusActivity.running_status.get(1).get("filename"));
    }

    @Test
    public void multiSelectWithSelectAllQueuesTheUploads() {
        ExplorerActivity explorer = open(ExplorerType.VIDEO);
        row(explorer, 0).performLongClick();
        CheckBox all = explorer.findViewById(R.id.select_all);
        // With one clip in the list, checking it checks Select all by itself, and unchecking it
        // clears Select all again.
        assertTrue("one of one is all", all.isChecked());
        row(explorer, 0).performClick();
        assertFalse(all.isChecked());
        all.performClick();
        assertEquals(R.drawable.btn_list_check,
                shadowOf(((ImageView) row(explorer, 0).findViewById(R.id.row_image_checkbox)).getDrawable()).getCreatedFromResId());
        explorer.findViewById(R.id.btn_upload).performClick();
        // One upload tap is expected to raise the uploading flag, queue the clip with type 1,
        // start Status_service and hide the multi-select bar.
        assertTrue(Config.general_uploading);
        assertEquals(1, StatusActivity.running_status.size());
        assertEquals(new File(folder, "clip.mp4").getAbsolutePath(), StatusActivity.running_status.get(0).get("filename"));
        assertEquals(1, StatusActivity.running_status.get(0).get("type"));
        assertEquals(Status_service.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(View.GONE, explorer.findViewById(R.id.multi_select_bar).getVisibility());
    }
}
