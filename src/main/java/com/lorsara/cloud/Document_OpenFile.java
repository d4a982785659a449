/*
 * Downloads files from the server at Config.downloadIP and opens local or remote files by handing
 * them to other activities through intents. Paths passed in start with one character that is
 * dropped; the rest is URL-encoded and appended to Config.downloadIP. Kept downloads go to path
 * and are media-scanned, while files fetched only to be viewed go to path_open. openDoc and
 * multiShareDownload run their downloads on a new thread and report back through the shared
 * mHandler_OpenDoc field, which each of them reassigns before starting its worker. The batch
 * worker and downloadAFile share the isShareDownloadCancel flag.
 */
package com.lorsara.cloud;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsara.Utilities.Utilities;
import com.lorsara.cloud.tunnel.TunnelUtil;
import com.lorsara.customui.PopMenu;
import com.lorsara.debug_log.FileUtil;
import com.lorsara.player.Player_music;
import com.lorsara.settings.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class Document_OpenFile {

    public static final String TAG = Document_OpenFile.class.getSimpleName();
    private final static boolean DEBUG = Config.DEBUG;
    /**
     * Kept downloads land here; multiShareDownload checks this same directory to skip files that
     * already exist.
     */
    String path = Config.SD_PATH + "/Enshare";// for download
    /**
     * Dot-prefixed directory for files fetched only to be viewed; openDoc reads from here and
     * downloadAFile_open writes here.
     */
    String path_open = Config.SD_PATH + "/.Enshare-temp";// for open
    Handler mHandler_photoshow;
    /**
     * Shared by openDoc and multiShareDownload; each call replaces it, and a worker reads the
     * field only when it sends, so it reaches whichever handler was assigned last.
     */
    private Handler mHandler_OpenDoc;
    /**
     * Buffer size in bytes (4096) for copy; the download loops use their own 1024-byte buffers.
     */
    private static final int IO_BUFFER_SIZE = 4 * 1024;
    /**
     * Only downloadAFile reads this flag; multiShareDownload resets it to false before each batch.
     */
    public boolean isShareDownloadCancel = false;
    static MediaPlayer mMediaPlayer;
    Context mContext;
    Bitmap bitmaps;

    /**
     * The context is used for starting activities and services, broadcasts, dialogs and toasts.
     */
    public Document_OpenFile(Context context) {
        mContext = context;
    }

    /**
     * page_select must begin with one character to drop (a "/") and end in a file name, which
     * becomes the saved file's name. Returns false when the download fails or is cancelled, and
     * then leaves no file of that name, so a later batch fetches it again.
     */
    boolean downloadAFile(String page_select, String imagePath) {

        TunnelUtil.open9000Tunnel();
        FileUtil.writeLogToFile("Start Download");
        String temp = String.valueOf(page_select);
        // The last element of the split is the file name, e.g. "/music/a b.mp3" gives ["",
        // "music", "a b.mp3"]; a trailing "/" would make the folder name the last element, since
        // split drops trailing empty strings.
        String[] sArray = temp.split("/");


        File file = new File(path);//for download

        // Both directories are created here even though only path is written; if mkdirs fails, the
        // FileOutputStream below throws and the catch returns false.
        if (!file.exists()) {
            file.mkdirs();
        }
        File file_open = new File(path_open);
        if (!file_open.exists()) {
            file_open.mkdirs();
        }

        URL myFileUrl;
        FileOutputStream fos = null;
        try {
            //for download
            String ChangePath = sArray[sArray.length - 1];
            // Cuts off the leading character and the file name. For "/music/a b.mp3" (length 14,
            // name length 7) this is substring(1, 7) = "music/", so the encoded string is "music/a
            // b.mp3", the input without its first character.
            String temPath = page_select.substring(1, page_select.length() - ChangePath.length());
            String encode_url = Utilities.UrlEnCode(temPath + ChangePath);

            // Config.downloadIP is used as a raw prefix; no separator is inserted between it and
            // the encoded path.
            myFileUrl = new URL(Config.downloadIP + encode_url);
            HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            // The response code is not read; for an error status getInputStream throws, which
            // lands in the catch.
            conn.connect();
            //for download
            fos = new FileOutputStream(new File(path, sArray[sArray.length - 1]));


            byte[] buf = new byte[1024];
            int len;
            InputStream in = conn.getInputStream();

            // On cancel the loop stops early; what was written is closed, then deleted below as
            // for a failed download.
            while ((len = in.read(buf)) != -1) {

                // The flag is checked once per chunk, so a cancel takes effect after at most one
                // more 1024-byte read.
                if (!isShareDownloadCancel) {
                    fos.write(buf, 0, len);
                } else {
                    break;
                }

            }
            fos.flush();
            fos.close();
            in.close();
            conn.disconnect();
            if (isShareDownloadCancel) throw new IOException("download cancelled");

            //for download , scan the file
            Uri uri = Uri.fromFile(new File(path + "/" + sArray[sArray.length - 1]));
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
            mContext.sendBroadcast(intent);
            if (DEBUG)
                Log.e("download path", path + "/" + sArray[sArray.length - 1]);
            return true;

        } catch (Exception e) {
            // fos being non-null means this call created or truncated the file. A failure before
            // that point, such as a bad URL, leaves an existing file of that name untouched.
            if (fos != null) new File(path, sArray[sArray.length - 1]).delete();
            return false;
        }
    }

    /**
     * Same URL building as downloadAFile, but it saves into path_open, has no cancel check and
     * does not scan the file. Returns false when the download fails.
     */
    boolean downloadAFile_open(String page_select, String imagePath) {

        TunnelUtil.open9000Tunnel();
        FileUtil.writeLogToFile("Start Download");
        String temp = String.valueOf(page_select);
        String[] sArray = temp.split("/");

        File file_open = new File(path_open);


        if (!file_open.exists()) {
            file_open.mkdirs();
        }

        URL myFileUrl;
        try {
            String ChangePath = sArray[sArray.length - 1];
            String temPath = page_select.substring(1, page_select.length() - ChangePath.length());
            String encode_url = Utilities.UrlEnCode(temPath + ChangePath);

            myFileUrl = new URL(Config.downloadIP + encode_url);
            HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.connect();

            // FileOutputStream truncates any earlier copy with the same name, so each open fetches
            // a fresh copy.
            FileOutputStream fos = new FileOutputStream(new File(path_open, sArray[sArray.length - 1]));


            byte[] buf = new byte[1024];
            int len;
            InputStream in = conn.getInputStream();

            while ((len = in.read(buf)) != -1) {

                fos.write(buf, 0, len);
            }
            fos.flush();
            fos.close();
            in.close();
            conn.disconnect();
            return true;

        } catch (Exception e) {
            return false;
        }
    }


    /**
     * Streams from the server instead of downloading. FLAG_ACTIVITY_NEW_TASK lets a non-activity
     * context start the viewer.
     */
    public void openVideo(String videoPath) {
        TunnelUtil.open9000Tunnel();
        FileUtil.writeLogToFile("Start Video Stream");
        String encoded_path=Utilities.UrlEnCode(videoPath.substring(1, videoPath.length()));
        Intent it = new Intent(android.content.Intent.ACTION_VIEW);
        it.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        it.setDataAndType(Uri.parse(Config.downloadIP + encoded_path),"video/*");
        mContext.startActivity(it);
    }

    /**
     * Hands the raw path list, the start position, the mode and the server prefix to
     * SenaoVideoPlayer, which builds its own URLs; nothing is encoded here.
     */
    public void openVideo(String mode, String[] VideoPath, int clickFilePosition) {

        Intent mIntent = new Intent(mContext, SenaoVideoPlayer.class);
        Bundle mBundle = new Bundle();

        mBundle.putStringArray("video_list", VideoPath);
        mBundle.putInt("position", clickFilePosition);
        mBundle.putString("mode", mode);
        mBundle.putString("downloadIP", Config.downloadIP);
        mIntent.putExtras(mBundle);
        mContext.startActivity(mIntent);
    }

    /**
     * Opens a local file; the first character of videoPath is dropped before it is used as a file
     * path.
     */
    public void collection_openVideo(String videoPath) {
        // Unlike openVideo(String), no tunnel or server prefix is used, because the file is
        // already on the device.
        Intent it = new Intent(android.content.Intent.ACTION_VIEW);
        it.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        it.setDataAndType(Uri.fromFile(new File(videoPath.substring(1, videoPath.length()))), "video/*");
        mContext.startActivity(it);
    }

    /**
     * Same bundle layout as the video player's, but with the key "music_list", sent to
     * Player_music.
     */
    public void openMusic(String mode, String[] musicPath, int clickFilePosition) {
        TunnelUtil.open9000Tunnel();
        FileUtil.writeLogToFile("Start Music Stream");
        Intent mIntent = new Intent(mContext, Player_music.class);
        Bundle mBundle = new Bundle();

        mBundle.putStringArray("music_list", musicPath);
        mBundle.putString("downloadIP", Config.downloadIP);
        mBundle.putInt("position", clickFilePosition);
        mBundle.putString("mode", mode);

        mIntent.putExtras(mBundle);

        mContext.startActivity(mIntent);

    }

    /**
     * Streams one track by URL. Unlike openVideo(String), it adds no category or
     * FLAG_ACTIVITY_NEW_TASK.
     */
    public void openMusic(String musicPath) {
        String encoded_path=Utilities.UrlEnCode(musicPath.substring(1, musicPath.length()));
        Intent it = new Intent();
        it.setAction(android.content.Intent.ACTION_VIEW);
        it.setDataAndType(Uri.parse(Config.downloadIP + encoded_path),"audio/*");
        mContext.startActivity(it);
    }

    /**
     * Plays a local file; the first character of musicPath is dropped, as in collection_openVideo.
     */
    public void collection_openMusic(String musicPath) {
        Intent it = new Intent();
        it.setAction(android.content.Intent.ACTION_VIEW);
        it.setDataAndType(Uri.fromFile(new File(musicPath.substring(1, musicPath.length()))),"audio/*");
        mContext.startActivity(it);
    }

    /**
     * Shows a progress dialog, downloads into path_open on a worker thread unless down is
     * non-zero, then picks a MIME type from the name's ending. The Handler is bound to the calling
     * thread's Looper, so this must be called from a thread that has one, such as the main thread.
     */
    public void openDoc(final String filename, final int down) {
        final Dialog dialog = new Dialog(mContext, R.style.My_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);//去除標題欄
        dialog.setContentView(R.layout.progress_dialog1);
        TextView txt = (TextView) dialog.findViewById(R.id.message);
        txt.setText(mContext.getString(R.string.doc_loading));
        dialog.show();

        mHandler_OpenDoc = new Handler() {
            @Override
            public void handleMessage(Message msg) {   // handle message
                super.handleMessage(msg);

                // The dialog is dismissed before either branch, so it closes on failure as well as
                // on success.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (msg.what == 0) {
                    Toast.makeText(mContext, R.string.download_failed, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent it = new Intent(android.content.Intent.ACTION_VIEW);
                it.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                String[] temp = filename.split("/");
                // Looks up the file by its last path segment, the same name downloadAFile_open
                // saved it under.
                Uri uri = Uri.fromFile(new File(path_open, temp[temp.length - 1]));

                // endsWith matches the bare suffix and is case-sensitive, so "A.PDF" falls through
                // to the toast; "x.html" does not end with "htm", so it reaches the html branch.
                if (filename.endsWith("txt")) {
                    it.setDataAndType(uri, "text/*");
                    mContext.startActivity(it);
                } else if (filename.endsWith("doc") || filename.endsWith("docx")) {
                    it.setDataAndType(uri, "application/msword");
                    mContext.startActivity(it);
                } else if (filename.endsWith("xls") || filename.endsWith("xlsx")) {
                    it.setDataAndType(uri, "application/vnd.ms-excel");
                    mContext.startActivity(it);
                } else if (filename.endsWith("ppt") || filename.endsWith("pptx")) {
                    it.setDataAndType(uri, "application/vnd.ms-powerpoint");
                    mContext.startActivity(it);
                } else if (filename.endsWith("pdf")) {
                    it.setDataAndType(uri, "application/pdf");
                    mContext.startActivity(it);
                } else if (filename.endsWith("htm")) {
                    it.setDataAndType(uri, "text/*");
                    mContext.startActivity(it);
                } else if (filename.endsWith("html")) {
                    it.setDataAndType(uri, "text/*");
                    mContext.startActivity(it);
                } else if (filename.endsWith("csv")) {
                    it.setDataAndType(uri, "text/csv");
                    mContext.startActivity(it);
                } else if (filename.endsWith("rtf")) {
                    it.setDataAndType(uri, "application/rtf");
                    mContext.startActivity(it);
                } else {
                    Toast.makeText(mContext, "file can't open", Toast.LENGTH_LONG).show();
                }


            }
        };

        new Thread(new Runnable() {

            @Override
            public void run() {
                Message data = new Message();
                data.what = 1;
                // down != 0 means the file is already in path_open. The message is sent in both
                // cases; what 0 tells the handler that the download failed and nothing opens.
                if (down == 0) {
                    if (!downloadAFile_open(filename, "/.Enshare-temp" + filename)) data.what = 0;
                }
                mHandler_OpenDoc.sendMessage(data);

            }
        }).start();

    }

    public void collection_openDoc(final String filename, final int down) {


        Intent it = new Intent(android.content.Intent.ACTION_VIEW);
        it.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String[] temp = filename.split("/");
        Uri uri = Uri.fromFile(new File(path, temp[temp.length - 1]));

        if (filename.endsWith("txt")) {
            it.setDataAndType(uri, "text/*");
            mContext.startActivity(it);
        } else if (filename.endsWith("doc") || filename.endsWith("docx")) {
            it.setDataAndType(uri, "application/msword");
            mContext.startActivity(it);
        } else if (filename.endsWith("xls") || filename.endsWith("xlsx")) {
            it.setDataAndType(uri, "application/vnd.ms-excel");
            mContext.startActivity(it);
        } else if (filename.endsWith("ppt") || filename.endsWith("pptx")) {
            it.setDataAndType(uri, "application/vnd.ms-powerpoint");
            mContext.startActivity(it);
        } else if (filename.endsWith("pdf")) {
            it.setDataAndType(uri, "application/pdf");
            mContext.startActivity(it);
        } else if (filename.endsWith("htm")) {
            it.setDataAndType(uri, "text/*");
            mContext.startActivity(it);
        } else if (filename.endsWith("html")) {
            it.setDataAndType(uri, "text/*");
            mContext.startActivity(it);
        } else if (filename.endsWith("csv")) {
            it.setDataAndType(uri, "text/csv");
            mContext.startActivity(it);
        } else if (filename.endsWith("rtf")) {
            it.setDataAndType(uri, "text/*");
            mContext.startActivity(it);
        } else {
            Toast.makeText(mContext, "file can't open", Toast.LENGTH_LONG).show();
        }


    }

    /**
     * PhotoPath is appended to Config.downloadIP as it is, without dropping its first character or
     * encoding it; the viewer gets a one-element list opened at index 0.
     */
    public void openPhoto(String PhotoPath) {
        TunnelUtil.open9000Tunnel();
        FileUtil.writeLogToFile("Start Source Photo Cache");
        String[] imageUrls = {Config.downloadIP + PhotoPath};

        Intent intent = new Intent(mContext, ImagePagerActivity.class);
        intent.putExtra("URLPath", imageUrls);
        intent.putExtra("Position", 0);
        mContext.startActivity(intent);
    }

    /**
     * Downloads each listed file that is not already in the download directory, keeps
     * Polling_service running for the whole batch, then reports to one PopMenu handler chosen by
     * mode.
     */
    public void multiShareDownload(final ArrayList<String> arrayList, final int mode) {
        // Assigned before the worker starts, which sends to it when the batch ends.
        mHandler_OpenDoc = new Handler() {
            @Override
            public void handleMessage(Message msg) {   // handle message
                super.handleMessage(msg);
            }
        };
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Cleared at the start of each batch, so a cancel from an earlier batch does not
                // stop this one.
                isShareDownloadCancel = false;
                Message data = new Message();
                Message folderDownload = new Message();
                data.what = 1;
                folderDownload.what = 1;

                Intent polling_intent = new Intent(mContext, Polling_service.class);
                mContext.startService(polling_intent);

                boolean downloaded = true;
                for (int i = 0; i < arrayList.size(); i++) {
                    String file_path = arrayList.get(i);

                    String temp = String.valueOf(file_path);
                    String[] sArray = temp.split("/");

                    // Existence is checked by file name only, so "/a/x.jpg" and "/b/x.jpg" map to
                    // the same local file, and the second is skipped once the first exists.
                    File currentFile = new File(Config.SD_PATH + "/Enshare/" + sArray[sArray.length - 1]);
                    if (!currentFile.exists())
                        downloaded &= downloadAFile(file_path, Config.downloadIP + file_path);
                }
                // what 0 tells the PopMenu handler that a file of the batch was not downloaded
                if (!downloaded) folderDownload.what = 0;

                Intent polling_intent_stop = new Intent(mContext, Polling_service.class);
                mContext.stopService(polling_intent_stop);

                // Always sent with what 1, whatever the outcome; the result of the batch travels
                // only in folderDownload.
                mHandler_OpenDoc.sendMessage(data);

                // Modes 1 to 4 each select one PopMenu handler; any other mode sends no result,
                // and a handler that is not set is skipped.
                if (mode == 1) {
                    if (PopMenu.mHandler_folderview_download != null)
                        PopMenu.mHandler_folderview_download.sendMessage(folderDownload);
                } else if (mode == 2) {
                    if (PopMenu.mHandler_download != null)
                        PopMenu.mHandler_download.sendMessage(folderDownload);
                } else if (mode == 3) {
                    if (PopMenu.mHandler_grid_download != null)
                        PopMenu.mHandler_grid_download.sendMessage(folderDownload);
                } else if (mode == 4) {
                    if (PopMenu.mHandler_gallery_download != null)
                        PopMenu.mHandler_gallery_download.sendMessage(folderDownload);
                }
            }
        }).start();
    }

    /**
     * Copies until the end of the stream without closing either stream, so the caller owns both.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] b = new byte[IO_BUFFER_SIZE];
        int read;
        while ((read = in.read(b)) != -1) {
            out.write(b, 0, read);
        }
    }

}
