/*
 * Runs a worker that drains the transfer queue kept in StatusActivity's static lists, always
 * working on the entry at index position. For each entry it downloads or uploads through
 * EditModeUtility and polls until currentFileSize equals totalFileSize or removeFlag is set. It
 * then posts message 1 to a main-looper handler that moves the entry into history and notifies
 * waitForUpdatePositionLock, on which the worker waits before taking the next entry at that index.
 * An empty Status_service.threadIDs ends the loop. After each successful upload the file is added
 * to the device's per-type list.
 */
package com.lorsara.Utilities;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.lorsara.cloud.DocumentActivity;
import com.lorsara.cloud.Polling_service;
import com.lorsara.cloud.StatusActivity;
import com.lorsara.cloud.Status_service;
import com.lorsara.http.TransferAgent;
import com.lorsara.settings.Config;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class StatusThread extends Thread{
    /**
     * Index into running_status and its parallel lists. run never changes it, because finished
     * entries are removed at this index and the next one shifts into it.
     */
    public int position =0;
    private static String rootPath ;
    private static String usbPath ;
    public volatile boolean flag = true;
    /**
     * When set, the current entry counts as finished even if its sizes differ. run clears it
     * before starting the next entry.
     */
    public volatile boolean removeFlag = false;
    public boolean OK = false;
    public HttpPost post = null;
    public int type;
    private int startId;
    String downloadPath;
    String saveName;
    ArrayList<String> filePaths;
    public String file;
    public static final int DOWNLOAD_TYPE = 0;
    public static final int UPLOAD_TYPE = 1;
    public static boolean waitForUpdatePosition = false;

    Looper looper = Looper.getMainLooper();
    /**
     * Bound to the main looper, so changes to the shared lists and adapter notifications run on
     * the UI thread and not on the worker.
     */
    Handler handler = new Handler(looper) {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (StatusActivity.status_Adapter != null)
                        StatusActivity.status_Adapter.notifyDataSetChanged();
                    break;
                case 1:
                    // Uses the same lock the worker waits on. The worker holds it until its wait
                    // releases it, so this block only runs once the worker is waiting.
                    synchronized (EditModeUtility.waitForUpdatePositionLock) {
                        // Only move the entry to the history while it still belongs to this thread
                        if (StatusActivity.running_status.size() != 0 && item != null && item == StatusActivity.running_status.get(position)) {
                            // threadIDs, running_status, running_status_type and
                            // running_status_show are parallel by index. Each removal here is made
                            // at position so they stay aligned.
                            Status_service.threadIDs.remove(position);
                            String filename = (String) StatusActivity.running_status.get(position).get("filename");
                            String icon = StatusActivity.running_status_type.get(position);
                            // A failed upload (UPLOAD_TYPE with isUploadSuccess false) goes to the
                            // head of history with the failed icon and is saved through saveFile.
                            // Any other finished entry is appended with its own icon.
                            if ((int)StatusActivity.running_status.get(position).get("type") == UPLOAD_TYPE && (!((Boolean)StatusActivity.running_status.get(position).get("isUploadSuccess")))) {
                                StatusActivity.history_status.add(0, filename);
                                StatusActivity.history_status_type.add(0, EditModeUtility.ICON_FAILED);
                                // save failed upload to status preference
                                saveTheFileHistoryIfUploadFail(filename, EditModeUtility.ICON_FAILED);
                            }else {
                                StatusActivity.history_status.add(filename);
                                StatusActivity.history_status_type.add(icon);
                                // save status to status preference
                                StatusActivity.saveTheFileHistoryAfterFinishStatus(filename, icon);
                            }
                            StatusActivity.running_status.remove(position);
                            StatusActivity.running_status_type.remove(position);
                            // running_status_show may be empty, in which case only the other lists
                            // shrink.
                            if (StatusActivity.running_status_show.size() != 0)
                                StatusActivity.running_status_show.remove(position);
                        }
                    }

                    // Notified in its own block, outside the ownership check, so the waiting
                    // worker wakes even when the entry at position was not its own.
                    synchronized (EditModeUtility.waitForUpdatePositionLock) {
                        EditModeUtility.waitForUpdatePositionLock.notifyAll();
                    }
                    if (StatusActivity.isInStatusActivity) {
                        StatusActivity.status_Adapter.notifyDataSetChanged();
                    }
                    break;
            }
        }
    };

    /**
     * The map of the entry this thread is handling. The handler compares it by identity with the
     * entry now at position, so an entry that shifted in from elsewhere is not moved to history.
     */
    Map<String,Object> item;
    public StatusThread(){
    }
    /**
     * run reads filename, type and downloadPath from the queue entry at position, not from the
     * fields set here.
     */
    public StatusThread(Intent intent,int startId,int position,String saveName,int type){
        this.startId = startId;
        this.position = position;
        this.saveName = saveName;
        this.type = type;
    }

    public StatusThread(Intent intent,int startId,int position,String saveName,String downloadPath,int type){
        this.startId = startId;
        this.position = position;
        this.saveName = saveName;
        this.downloadPath = downloadPath;
        this.type = type;
    }

    public void saveTheFileHistoryIfUploadFail(String filename, String icon) {
        StatusActivity.saveFile(filename, icon);
    }

    public void run() {
        super.run();
        // Captured before the transfer so the handler can check by identity that the entry at
        // position is still this one.
        item = StatusActivity.running_status.get(position);
        // This local type, not the field of the same name, picks download or upload for each
        // entry.
        int type = (int)StatusActivity.running_status.get(position).get("type");
        if( type == DOWNLOAD_TYPE)
            EditModeUtility.downloadFile2(StatusActivity.running_status.get(position).get("filename").toString(),StatusActivity.running_status.get(position).get("downloadPath").toString(),this);
        else {
            EditModeUtility.uploadAFile2(StatusActivity.running_status.get(position).get("filename").toString(),this);
            // Only a successful upload adds the bare name to the device list, e.g. /sdcard/a.jpg
            // gives a.jpg. isUploadSuccess is read after uploadAFile2 returns.
            if ((Boolean) item.get("isUploadSuccess")) AddFileIntoFileList(new File(item.get("filename").toString()).getName());
        }
        while (flag) {
            // An empty list is let in too, so the worker finds the queue done and ends.
            if(StatusActivity.running_status.size() > position || StatusActivity.running_status.size() == 0) {

                try {

                    // Keeps polling while the list is non-empty, the sizes differ and removeFlag
                    // is clear. With currentFileSize 40 and totalFileSize 100 the loop continues,
                    // and at 100 of 100 it falls through. The sizes are compared with equals, so
                    // both must be the same boxed type to match.
                    if ((StatusActivity.running_status.size() == 0 || StatusActivity.running_status.get(position).get("currentFileSize").equals(StatusActivity.running_status.get(position).get("totalFileSize")) || removeFlag) == false) {
                        // A successful upload still short of its total is marked complete here, so
                        // the next pass falls through.
                        if (type == UPLOAD_TYPE && ((Boolean)(StatusActivity.running_status.get(position).get("isUploadSuccess")))) {
                            StatusActivity.running_status.get(position).put("currentFileSize", StatusActivity.running_status.get(position).get("totalFileSize"));
                        }
                        continue;
                    }

                    // The message is sent while this thread holds the lock, and the handler needs
                    // the same lock. Its notifyAll therefore cannot come before this wait starts,
                    // and the wakeup is not lost.
                    synchronized (EditModeUtility.waitForUpdatePositionLock) {
                        handler.sendEmptyMessage(1);
                        EditModeUtility.waitForUpdatePositionLock.wait();
                    }

                    // An empty threadIDs ends the loop and stops Polling_service through
                    // StatusActivity.Context. Config.general_uploading is set false only when
                    // Config.debug is on.
                    if (Status_service.threadIDs.size() == 0) {
                        flag = false;
                        if (Config.debug) {
                            Config.general_uploading = false;
                            Log.i("Status_service", "General_uploading = "+Config.general_uploading);
                        }
                        Intent intent = new Intent(StatusActivity.Context, Polling_service.class);
                        StatusActivity.Context.stopService(intent);
                        continue;
                    }

                    removeFlag = false;
                    // The handler removed the finished entry, so the next one has shifted into
                    // position and is re-read at the same index.
                    item = StatusActivity.running_status.get(position);
                    type = (int)StatusActivity.running_status.get(position).get("type");

                    // When Config.general_uploading is false, an upload entry is not sent. Its
                    // sizes are set equal so the next pass moves it to history.
                    if( type == DOWNLOAD_TYPE)
                        EditModeUtility.downloadFile2(StatusActivity.running_status.get(position).get("filename").toString(),StatusActivity.running_status.get(position).get("downloadPath").toString(),this);
                    else if( Config.general_uploading == false )
                        StatusActivity.running_status.get(position).put("currentFileSize",StatusActivity.running_status.get(position).get("totalFileSize"));
                    else {
                        EditModeUtility.uploadAFile2(StatusActivity.running_status.get(position).get("filename").toString(),this);
                        if ((Boolean) item.get("isUploadSuccess")) AddFileIntoFileList(new File(item.get("filename").toString()).getName());
                    }

                }catch(Exception e){
                    // Any exception, such as an index beyond the list after entries were removed,
                    // is logged and the loop tries again.
                    Log.e("StatusThread","The threads position are changing now");
                }
            }
        }
    }

    /**
     * The loop sees the cleared flag at its next check. A worker blocked in wait or inside a
     * transfer carries on until that returns.
     */
    public void close(){
        flag = false;
    }

    /**
     * Static synchronized, so only one search at a time uses TransferAgent's shared response
     * state. It sends SearchFileByName for the first USB path, blocks in waitToResponse and
     * returns TransferAgent.mSearchedFiles.
     */
    public synchronized static ArrayList<String> search(String filename){
        usbPath = TransferAgent.mUsbPath.get(0);
        rootPath = "/"+usbPath+"/";
        // Send restful api action message to cyber-device
        // Escape the file name so it cannot break out of the JSON string
        String safeName = filename == null ? null : filename.replace("\\", "\\\\").replace("\"", "\\\"");
        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
        // not doubled again. For example, a"b is sent as a\"b. A null name is written as the text
        // null.
        TransferAgent.sendRequest(Config.apiIP,"SearchFileByName",
                "{\n"
                        + "  \"UsbPath\" : \""+ usbPath + "\",\n"
                        + " \"FileName\" : \""+ safeName + "\" \n"
                        + "}");

        TransferAgent.waitToResponse();
        return TransferAgent.mSearchedFiles;
    }

    /**
     * Extensions are checked in the order document, music, video, picture, and a file matching
     * none is ignored. A music file also resets Config.music_check to 0. run() calls it after each
     * successful upload with the file's name alone, as uploadAFile2 puts it on the first disk.
     */
    private synchronized static void AddFileIntoFileList(String file){
        TypeUtil type = new TypeUtil();
        String type_title = "";
        if(type.isDocumentTypeByFilenameExtension(file)){
            type_title = "DOCUMENT";
        }else if(type.isMusicTypeByFilenameExtension(file)){
            type_title = "MUSIC";
            Config.music_check = 0;
        }else if(type.isVideoTypeByFilenameExtension(file)){
            type_title = "VIDEO";
        }else if(type.isImageTypeByFilenameExtension(file)){
            type_title = "PICTURE";
        }else
            return;
        searchinlocallist(file, type_title);
    }

    /**
     * Each of the four branches does the same steps on its own cached list in DocumentActivity and
     * decides whether file must be added to the device list. An unknown type_title adds nothing.
     */
    private synchronized static void searchinlocallist(String file, String type_title){
        Boolean Add_flag_temp = false;
        String[] filename_split;
        if(type_title.equals("DOCUMENT")){
            if(DocumentActivity.Doc_list != null){
                // An empty first entry marks a cache with no names. The device is asked for its
                // list, but only the result text is checked here. On ERROR the device is asked to
                // generate the list and nothing is added; otherwise the empty cache is compared
                // below.
                if(DocumentActivity.Doc_list[0].equals("")){
                    TransferAgent.sendRequest(Config.apiIP,"GetFileListByType",
                            "{\n"
                                    + "  \"UsbPath\" : \"/"+ TransferAgent.mUsbPath.get(0) + "\",\n"
                                    + "  \"FileType\" : \"DOCUMENT\" \n"
                                    + "}");
                    TransferAgent.waitToResponse();

                    if(TransferAgent.mGetFileListByTypeResult.equals("ERROR")){
                        TransferAgent.sendRequest(Config.apiIP,"GenerateFileListByType",
                                "{\n"
                                        + "  \"UsbPath\" : \"/"+ TransferAgent.mUsbPath.get(0) + "\",\n"
                                        + "  \"FileType\" : \"DOCUMENT\" \n"
                                        + "}");
                        TransferAgent.waitToResponse();
                        //No file is in document link
                        return;
                    }
                }
            }
            // Only the last path segment of each entry is compared, e.g. /usb1/docs/a.pdf gives
            // a.pdf. The add flag is set only on reaching the last entry without a match, and an
            // empty array adds nothing. With no cached list there is nothing to compare, so the
            // file is added.
            if(DocumentActivity.Doc_list == null) Add_flag_temp = true; else
            for(int i = 0; i < DocumentActivity.Doc_list.length; i++) {
                // An empty entry splits to one empty segment. With the cache [""] and file a.pdf,
                // index 0 does not match and is also the last index, so the file is added.
                filename_split = DocumentActivity.Doc_list[i].split("/");
                if(file.equals(filename_split[filename_split.length - 1])){
                    //While file exist in locallist, do nothing
                    Add_flag_temp = false;
                    break;
                }else if(i == DocumentActivity.Doc_list.length - 1){
                    //Add file in locallist
                    Add_flag_temp = true;
                    break;
                }
            }
        }else if(type_title.equals("MUSIC")){
            // Same steps as the DOCUMENT branch, using Music_list.
            if(DocumentActivity.Music_list != null){
                if(DocumentActivity.Music_list[0].equals("")){
                    TransferAgent.sendRequest(Config.apiIP,"GetFileListByType",
                            "{\n"
                                    + "  \"UsbPath\" : \"/"+ TransferAgent.mUsbPath.get(0) + "\",\n"
                                    + "  \"FileType\" : \"MUSIC\" \n"
                                    + "}");
                    TransferAgent.waitToResponse();
                    if(TransferAgent.mGetFileListByTypeResult.equals("ERROR")){
                        TransferAgent.sendRequest(Config.apiIP,"GenerateFileListByType",
                                "{\n"
                                        + "  \"UsbPath\" : \"/"+ TransferAgent.mUsbPath.get(0) + "\",\n"
                                        + "  \"FileType\" : \"MUSIC\" \n"
                                        + "}");
                        TransferAgent.waitToResponse();
                        //No file is in music link
                        return;
                    }
                }
            }
            if(DocumentActivity.Music_list == null) Add_flag_temp = true; else
            for(int i = 0; i < DocumentActivity.Music_list.length; i++) {
                filename_split = DocumentActivity.Music_list[i].split("/");
                if(file.equals(filename_split[filename_split.length - 1])){
                    //While file exist in locallist, do nothing
                    Add_flag_temp = false;
                    break;
                }else if(i == DocumentActivity.Music_list.length - 1){
                    //Add file in locallist
                    Add_flag_temp = true;
                    break;
                }
            }
        }else if(type_title.equals("VIDEO")){
            // Same steps as the DOCUMENT branch, using Video_list.
            if(DocumentActivity.Video_list != null){
                if(DocumentActivity.Video_list[0].equals("")){
                    TransferAgent.sendRequest(Config.apiIP,"GetFileListByType",
                            "{\n"
                                    + "  \"UsbPath\" : \"/"+ TransferAgent.mUsbPath.get(0) + "\",\n"
                                    + "  \"FileType\" : \"VIDEO\" \n"
                                    + "}");
                    TransferAgent.waitToResponse();
                    if(TransferAgent.mGetFileListByTypeResult.equals("ERROR")){
                        TransferAgent.sendRequest(Config.apiIP,"GenerateFileListByType",
                                "{\n"
                                        + "  \"UsbPath\" : \"/"+ TransferAgent.mUsbPath.get(0) + "\",\n"
                                        + "  \"FileType\" : \"VIDEO\" \n"
                                        + "}");
                        TransferAgent.waitToResponse();
                        //No file is in video link
                        return;
                    }
                }
            }
            if(DocumentActivity.Video_list == null) Add_flag_temp = true; else
            for(int i = 0; i < DocumentActivity.Video_list.length; i++) {
                filename_split = DocumentActivity.Video_list[i].split("/");
                if(file.equals(filename_split[filename_split.length - 1])){
                    //While file exist in locallist, do nothing
                    Add_flag_temp = false;
                    break;
                }else if(i == DocumentActivity.Video_list.length - 1){
                    //Add file in locallist
                    Add_flag_temp = true;
                    break;
                }
            }
        }else if(type_title.equals("PICTURE")){
            // Same steps as the DOCUMENT branch, using Photo_list.
            if(DocumentActivity.Photo_list != null){
                if(DocumentActivity.Photo_list[0].equals("")){
                    TransferAgent.sendRequest(Config.apiIP,"GetFileListByType",
                            "{\n"
                                    + "  \"UsbPath\" : \"/"+ TransferAgent.mUsbPath.get(0) + "\",\n"
                                    + "  \"FileType\" : \"PICTURE\" \n"
                                    + "}");

                    TransferAgent.waitToResponse();
                    if(TransferAgent.mGetFileListByTypeResult.equals("ERROR")){
                        TransferAgent.sendRequest(Config.apiIP,"GenerateFileListByType",
                                "{\n"
                                        + "  \"UsbPath\" : \"/"+ TransferAgent.mUsbPath.get(0) + "\",\n"
                                        + "  \"FileType\" : \"PICTURE\" \n"
                                        + "}");
                        TransferAgent.waitToResponse();
                        //No file is in picture link
                        return;
                    }
                }
            }
            if(DocumentActivity.Photo_list == null) Add_flag_temp = true; else
            for(int i = 0; i < DocumentActivity.Photo_list.length; i++) {
                filename_split = DocumentActivity.Photo_list[i].split("/");
                if(file.equals(filename_split[filename_split.length - 1])){
                    //While file exist in locallist, do nothing
                    Add_flag_temp = false;
                    break;
                }else if(i == DocumentActivity.Photo_list.length - 1){
                    //Add file in locallist
                    Add_flag_temp = true;
                    break;
                }
            }
        }
        // After adding, the cache is replaced by the device's list, re-read and split on newlines;
        // if that read fails, the cache stays as it was.
        if(Add_flag_temp) {
            // The new entry's path joins the first USB path and the bare name, e.g. usb1 and a.pdf
            // give /usb1/a.pdf.
            EditModeUtility.AddFileIntoList(type_title, "/" + TransferAgent.mUsbPath.get(0) + "/"+file);
            String fileTypeText = getFileTypeText(type_title);
            if (fileTypeText == null) return;
            if(type_title.equals("DOCUMENT")){
                // The fetched text is split into one cache entry per line.
                DocumentActivity.Doc_list = fileTypeText.split("\n");
            }else if(type_title.equals("MUSIC")){
                DocumentActivity.Music_list = fileTypeText.split("\n");
            }else if(type_title.equals("VIDEO")){
                DocumentActivity.Video_list = fileTypeText.split("\n");
            }else if(type_title.equals("PICTURE")){
                DocumentActivity.Photo_list = fileTypeText.split("\n");
            }
        }
    }
    /**
     * Fetches the list text for a type, e.g. DOCUMENT reads document_list under the first USB
     * path. Returns null when there is no USB path or the request fails.
     */
    public static String getFileTypeText(String type){
        String file_string = null;
        if(!TransferAgent.mUsbPath.isEmpty()) {
            // A new client is made for each call, and its connection manager is shut down after
            // the body is read.
            HttpClient httpClient = new DefaultHttpClient();
            // For PICTURE this reads a file named picture_list in a config folder under the first
            // USB path.
            String file_url = Config.downloadIP+ TransferAgent.mUsbPath.get(0) + "/.EnGenius_config/" + type.toLowerCase() + "_list";
            HttpPost httppost = new HttpPost(file_url);
            HttpResponse response = null;
            try {
                response = httpClient.execute(httppost);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A protocol or I/O failure leaves response null, so null is returned.
            if (response == null) return null;
            HttpEntity httpEntity = response.getEntity();
            try {
                file_string = EntityUtils.toString(httpEntity);
                // EntityUtils.toString falls back to ISO-8859-1 when the response names no
                // charset. Turning the text back into bytes with that charset recovers the raw
                // bytes, which are then decoded as UTF-8.
                file_string = new String(file_string.getBytes("ISO-8859-1"), "UTF-8");
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            httpClient.getConnectionManager().shutdown();
        }
        return file_string;
    }

}
