/*
 * Checks TypeUtil's name rules, which need no device: a file's ending mapped to a FileType, a path
 * or name mapped to a list kind, document icons, list layers mapped to list kinds, and the online
 * and offline media checks. The collection's lists and icons rest on these rules.
 */
package com.lorsara.Utilities;

import static org.junit.Assert.assertEquals;

import com.lorsara.AppTest;
import com.lorsara.cloud.R;

import org.junit.Test;

/** Job 16, and the rules that the collection rests on. */
public class TypeUtilTest extends AppTest {

    @Test
    public void namesAreClassifiedByTheirEnding() {
        // Endings match in any case, so "CLIP.MP4" is VIDEO. A name with no dot, such as "monkey",
        // counts as DOC, while an empty name and null both give UNKNOWN.
        assertEquals(TypeUtil.FileType.VIDEO, TypeUtil.getFiletypeByFilename("CLIP.MP4"));
        assertEquals(TypeUtil.FileType.AUDIO, TypeUtil.getFiletypeByFilename("a.m4a"));
        assertEquals(TypeUtil.FileType.DOC, TypeUtil.getFiletypeByFilename("monkey"));
        assertEquals(TypeUtil.FileType.PHOTO, TypeUtil.getFiletypeByFilename("p.jpeg"));
        assertEquals(TypeUtil.FileType.APP, TypeUtil.getFiletypeByFilename("x.apk"));
        assertEquals(TypeUtil.FileType.UNKNOWN, TypeUtil.getFiletypeByFilename(""));
        assertEquals(TypeUtil.FileType.UNKNOWN, TypeUtil.getFiletypeByFilename(null));
        // Only the last part of the path decides the kind: the folder "dir.mp4" does not turn
        // "song.MP3" into a video.
        assertEquals("MUSIC", TypeUtil.designFileTypeByFilePath("/usb1/dir.mp4/song.MP3"));
        assertEquals("", TypeUtil.designFileTypeByFileName("x.apk"));
        assertEquals(R.drawable.sheet, TypeUtil.docByDrawable("t.XLSX"));
        assertEquals(R.drawable.document, TypeUtil.docByDrawable("n.rtf"));
        assertEquals("MUSIC", TypeUtil.getFileListTypeByLayer("SearchInFavorite"));
        assertEquals("PICTURE", TypeUtil.getFileListTypeByLayer("GridView"));
        assertEquals("", TypeUtil.getFileListTypeByLayer("document"));
        // MP4 in capitals counts as online video but mkv does not, and ogg is not taken as offline
        // music.
        assertEquals(true, TypeUtil.isOnlineVideo("a.MP4") && !TypeUtil.isOnlineVideo("a.mkv"));
        assertEquals(false, TypeUtil.isOfflineMusic("a.ogg"));
    }
}
