package com.lorsara.Utilities;

import static org.junit.Assert.assertEquals;

import com.lorsara.AppTest;
import com.lorsara.afile.utils.SimpleUtils;
import com.lorsara.afile.utils.SimpleUtils.ExplorerType;
import com.lorsara.afile.utils.SortUtils;
import com.lorsara.cloud.R;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/** Job 16, and the rules that the collection rests on. */
public class TypeUtilTest extends AppTest {

    @Test
    public void namesAreClassifiedByTheirEnding() {
        assertEquals(TypeUtil.FileType.VIDEO, TypeUtil.getFiletypeByFilename("CLIP.MP4"));
        assertEquals(TypeUtil.FileType.AUDIO, TypeUtil.getFiletypeByFilename("a.m4a"));
        assertEquals(TypeUtil.FileType.DOC, TypeUtil.getFiletypeByFilename("monkey"));
        assertEquals(TypeUtil.FileType.PHOTO, TypeUtil.getFiletypeByFilename("p.jpeg"));
        assertEquals(TypeUtil.FileType.APP, TypeUtil.getFiletypeByFilename("x.apk"));
        assertEquals(TypeUtil.FileType.UNKNOWN, TypeUtil.getFiletypeByFilename(""));
        assertEquals(TypeUtil.FileType.UNKNOWN, TypeUtil.getFiletypeByFilename(null));
        assertEquals("MUSIC", TypeUtil.designFileTypeByFilePath("/usb1/dir.mp4/song.MP3"));
        assertEquals("", TypeUtil.designFileTypeByFileName("x.apk"));
        assertEquals(R.drawable.sheet, TypeUtil.docByDrawable("t.XLSX"));
        assertEquals(R.drawable.document, TypeUtil.docByDrawable("n.rtf"));
        assertEquals("MUSIC", TypeUtil.getFileListTypeByLayer("SearchInFavorite"));
        assertEquals("PICTURE", TypeUtil.getFileListTypeByLayer("GridView"));
        assertEquals("", TypeUtil.getFileListTypeByLayer("document"));
        assertEquals(true, TypeUtil.isOnlineVideo("a.MP4") && !TypeUtil.isOnlineVideo("a.mkv"));
        assertEquals(false, TypeUtil.isOfflineMusic("a.ogg"));
    }

    @Test
    public void listFilesKeepsTheTypeAndSortOrders() throws Exception {
        File dir = new File(app.getFilesDir(), "list");
        dir.mkdirs();
        String[] names = {"b.PDF", "a.txt", "c.mp3", "big.jpg", "sub"};
        for (int i = 0; i < names.length; i++) {
            File f = new File(dir, names[i]);
            if (names[i].equals("sub")) f.mkdir();
            else Files.write(f.toPath(), new byte[i * 10]);
            f.setLastModified(1_000_000_000_000L + i * 1000);
        }
        ArrayList<String> docs = SimpleUtils.listFiles(dir.getPath(), null, ExplorerType.DOCUMENT);
        SortUtils.sortList(docs, dir.getPath(), SortUtils.SORT_NAME);
        assertEquals(Arrays.asList(dir + "/a.txt", dir + "/b.PDF"), docs);
        assertEquals(5, SimpleUtils.listFiles(dir.getPath(), null, ExplorerType.ALL).size());
        assertEquals(0, SimpleUtils.listFiles(dir + "/missing", null, ExplorerType.ALL).size());

        ArrayList<String> all = SimpleUtils.listFiles(dir.getPath(), null, ExplorerType.ALL);
        SortUtils.sortList(all, dir.getPath(), SortUtils.SORT_DATE);
        assertEquals(Arrays.asList("sub", "big.jpg", "c.mp3", "a.txt", "b.PDF"), namesOf(all));
        SortUtils.sortList(all, dir.getPath(), SortUtils.SORT_SIZE);
        assertEquals(Arrays.asList("sub", "big.jpg", "c.mp3", "a.txt", "b.PDF"), namesOf(all));
    }

    private static ArrayList<String> namesOf(ArrayList<String> paths) {
        ArrayList<String> names = new ArrayList<>();
        for (String p : paths) names.add(new File(p).getName());
        return names;
    }

    @Test
    public void sizesAndUrlsAreFormatted() {
        assertEquals("512 B", SimpleUtils.formatCalculatedSize(512));
        assertEquals("1.5 KB", SimpleUtils.formatCalculatedSize(1536));
        assertEquals("2.0 GB", SimpleUtils.formatCalculatedSize(2L << 30));
        assertEquals("usb1/my%20docs/%E4%B8%AD+%23.pdf".replace("+", "%2B"), Utilities.UrlEnCode("usb1/my docs/中+#.pdf"));
    }
}
