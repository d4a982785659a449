/*
 * Serves as the home screen and imports files that other apps share into an Enshare folder on
 * external storage. Category buttons open the file explorer, and other controls open the intro,
 * login, lock-settings and message screens. When an intent arrives, in onCreate or onNewIntent,
 * get_n_copy turns the shared URIs into the files and filesName arrays and raises
 * isShareToCollectionPage. The same call then shows a progress dialog, copies the files on a
 * background thread through CopyToEnshare, and reports the result back through a Handler.
 * Attachments in the gmail branch are instead streamed straight from the content resolver, and
 * onResume handles the close request and the PIN flags read from the launch extras.
 */
package com.lorsara.afile;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsara.Utilities.SearchUtil;
import com.lorsara.afile.utils.APIHelper;
import com.lorsara.afile.utils.SimpleUtils.ExplorerType;
import com.lorsara.cloud.EnShareApplication;
import com.lorsara.cloud.LoginActivity;
import com.lorsara.cloud.R;
import com.lorsara.settings.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity implements OnClickListener {

    /**
     * Folder, relative to the external storage root, that both CopyToEnshare and the gmail branch
     * of get_n_copy write into; with the leading slash, joining a name gives a path such as
     * /Enshare/report.pdf.
     */
    public static final String FILE_PATH = "/Enshare";

    private Toolbar toolbar;

    /**
     * Set in onCreate and cleared in onDestroy only while it still points at the instance being
     * destroyed, so destroying an older instance after a newer one starts keeps the newer
     * reference.
     */
    private static MainActivity mThis;
    /**
     * Lowered when the activity is launched only to close, or when the login link is used, so
     * isAlive turns false before finishing completes.
     */
    private boolean aliveOn = true;

    /**
     * Read from the askpin extra and consumed once in onResume to decide whether the PIN screen is
     * started.
     */
    private boolean askpin = false;
    /**
     * Last pin-enable state drawn on lockicon; onResume changes the icon only when the stored
     * setting differs from this value.
     */
    private boolean pinenable = false;
    private ImageView lockicon;

    /**
     * Set from the close_app extra; when true, onCreate returns before setContentView and onResume
     * finishes the activity.
     */
    private boolean closeapp = false;

    /**
     * Static flag raised by get_n_copy once shared files are resolved, and lowered before the copy
     * starts.
     */
    public static boolean isShareToCollectionPage = false;
    public File file;
    /**
     * Parallel arrays filled by get_n_copy: files[i] is the source and filesName[i] the name it is
     * saved under, while file and fileName hold the last entry resolved.
     */
    public File files[];
    public String fileName;
    public String filesName[];

    /**
     * Returns the DISPLAY_NAME of the first row the provider gives for the URI, or null when that
     * column is absent from the cursor.
     */
    public static String getEmailFileName(ContentResolver contentResolver, Uri uri) {
        Cursor cursor = contentResolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        cursor.moveToFirst();

        String fileName = null;
        final int fileNameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);

        if (fileNameIndex >= 0) {
            fileName = cursor.getString(fileNameIndex);
        }
        cursor.close();
        return fileName;
    }

    /**
     * True only while an instance is stored, has not lowered aliveOn, and is not finishing; being
     * static, it needs no reference to the activity.
     */
    public static boolean isAlive() {
        if (mThis == null)
            return false;
        return mThis.aliveOn && (mThis.isFinishing() == false);
    }

    /**
     * Copies CopyToFile in 1024-byte chunks to FileName inside the Enshare folder, creating the
     * folder first, and returns 0 on success or -1 on any exception, such as an unreadable source.
     * A file of the same name is overwritten, because FileOutputStream truncates it.
     */
    public int CopyToEnshare(String FileName, File CopyToFile) {
        File SaveToFile = new File(Environment.getExternalStorageDirectory(), FILE_PATH + "/" + FileName);
        SaveToFile.getParentFile().mkdirs();

        // Try-with-resources closes both streams on success and on failure; the loop ends when
        // read returns -1 at end of file.
        try (FileInputStream inStream = new FileInputStream(CopyToFile);
             FileOutputStream outStream = new FileOutputStream(SaveToFile)) {
            byte[] buffer = new byte[1024];
            int length;
            //copy the file content in bytes
            while ((length = inStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, length);
            }
            outStream.flush();
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // get_n_copy reads getIntent(), so the new intent must be stored first, or a share sent to
        // the running activity would reprocess the old launch intent.
        setIntent(intent);
        Log.e("Main", "onNewIntent()");
        get_n_copy();
    }

    @Override
    protected void onDestroy() {
        if (mThis == this)
            mThis = null;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // An activity launched only to close has no layout and a null lockicon, so it finishes
        // here before anything touches the views.
        if (closeapp) {
            finish();
            return;
        }

        Log.d("Main", "ask pin? " + (askpin ? "yes" : "no"));
        boolean checkpinset = false;
        if (askpin) {
            // Cleared so the PIN check runs only on the first resume after launch, not on every
            // return from another screen.
            askpin = false;
            // check whether a pin is saved
            if (ScreenLockActivity.loadPin(this) != null)
                checkpinset = true;
            // no saved pin: turn the lock off
            if (checkpinset == false)
                ScreenLockActivity.savePinEnable(this, false);
        }

        // With a saved PIN the lock screen is started and the icon update waits for a later
        // resume.
        if (checkpinset)
            startActivity(new Intent(this, ScreenLockActivity.class));
        else {
            // keep the lock icon in sync with the stored pin-enable setting
            boolean enable = ScreenLockActivity.getPinEnable(this);
            if (enable != pinenable) {
                pinenable = enable;
                if (pinenable)
                    lockicon.setBackgroundResource(R.drawable.ic_lock);
                else
                    lockicon.setBackgroundResource(R.drawable.ic_unlock);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mThis = this;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            closeapp = extras.getBoolean("close_app", false);
            askpin = extras.getBoolean("askpin", false);
        }

        // A close request stops here with no layout or listeners; aliveOn is lowered so isAlive
        // reports false while this instance winds down.
        if (closeapp) {
            aliveOn = false;
            return;
        }

        setContentView(R.layout.activity_main);

        initToolbar();

        findViewById(R.id.btn_doc).setOnClickListener(this);
        findViewById(R.id.btn_video).setOnClickListener(this);
        findViewById(R.id.btn_photo).setOnClickListener(this);
        findViewById(R.id.btn_music).setOnClickListener(this);
        findViewById(R.id.btn_all).setOnClickListener(this);
        findViewById(R.id.btn_info).setOnClickListener(this);

        // Lowers aliveOn before finishing so isAlive turns false at once, then replaces this
        // screen with the login screen.
        findViewById(R.id.textView_st).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                aliveOn = false;
                EnShareApplication.setSwappingRoot();
                startActivity(new Intent(MainActivity.this, LoginActivity.class));
                finish();
            }

        });

        // Opens lock configuration in edit mode; a changed pin-enable setting is picked up by the
        // icon check in onResume.
        findViewById(R.id.textView_lock).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putBoolean("editmode", true);
                intent.putExtras(bundle);
                intent.setClass(MainActivity.this, ScreenLockConfigActivity.class);
                startActivity(intent);
            }

        });

        findViewById(R.id.text_msg_center).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                startActivity(new Intent(MainActivity.this, MessageCenterActivity.class));
            }

        });

        // Bound before onResume runs, because onResume sets its background from the pin-enable
        // setting.
        lockicon = (ImageView) findViewById(R.id.lock_icon);
        APIHelper.setIsFirstLogin(true);
        get_n_copy();
    }

    private void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Hides the default title so only the layout's own toolbar content shows.
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    @Override
    public void onClick(final View view) {
        Intent intent;
        // Each category button opens the explorer with its ExplorerType under the same extra key,
        // and the info button opens the intro with main_intro set.
        switch (view.getId()) {
            case R.id.btn_doc:
                intent = new Intent(this, ExplorerActivity.class);
                intent.putExtra("intent_extra_explorer_type", ExplorerType.DOCUMENT);
                startActivity(intent);
                break;
            case R.id.btn_video:
                intent = new Intent(this, ExplorerActivity.class);
                intent.putExtra("intent_extra_explorer_type", ExplorerType.VIDEO);
                startActivity(intent);
                break;
            case R.id.btn_photo:
                intent = new Intent(this, ExplorerActivity.class);
                intent.putExtra("intent_extra_explorer_type", ExplorerType.ALBUM);
                startActivity(intent);
                break;
            case R.id.btn_music:
                intent = new Intent(this, ExplorerActivity.class);
                intent.putExtra("intent_extra_explorer_type", ExplorerType.MUSIC);
                startActivity(intent);
                break;
            case R.id.btn_all:
                intent = new Intent(this, ExplorerActivity.class);
                intent.putExtra("intent_extra_explorer_type", ExplorerType.ALL);
                startActivity(intent);
                break;
            case R.id.btn_info:
                intent = new Intent(this, IntroActivity.class);
                intent.putExtra("main_intro", true);
                startActivity(intent);
                break;
            default:
                break;
        }
    }


    /**
     * Handles ACTION_SEND with one EXTRA_STREAM URI and ACTION_SEND_MULTIPLE with a list of them,
     * turning each URI into a local File and a name. It then starts the background copy when
     * isShareToCollectionPage is set; other actions or a null intent go straight to that check.
     */
    public void get_n_copy() {
        String[] ToFilePath = null;
        String FileName = null;
        if (getIntent() != null && getIntent().getAction() != null) {
            if (getIntent().getAction().equals(Intent.ACTION_SEND)) {
                Bundle bundle = getIntent().getExtras();
                if (bundle.containsKey(Intent.EXTRA_STREAM)) {
                    Uri uri = (Uri) bundle.get(Intent.EXTRA_STREAM);
                    filesName = new String[1];
                    files = new File[1];
                    String[] GetItemFrom = uri.toString().split("/");

                    // gmail
                    if (GetItemFrom[2].contains("com.google.android.gm.sapi") || GetItemFrom[2].contains("gmail")) {


                        // Used only as a search key: the text before the first dot, so
                        // report.v2.pdf searches for report.
                        String fileName = getEmailFileName(getContentResolver(), uri);
                        //将相同文件名清掉
                        SearchUtil sc = new SearchUtil();
                        sc.searchFileInCollection(fileName.split("\\.")[0], Config.SD_PATH + "/Download");

                        // 將 gmail 附加檔案存到 Enshare 資料夾
                        String attachmentName = "";
                        // The display name is queried again, and new File(displayName).getName()
                        // keeps only its last path segment, so a/b/c.pdf becomes c.pdf; with no
                        // name, attachmentName stays empty.
                        Cursor returnCursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
                        returnCursor.moveToFirst();
                        int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        if (nameIndex >= 0) {
                            String displayName = returnCursor.getString(nameIndex);
                            if (displayName != null) {
                                attachmentName = new File(displayName).getName();
                            }
                        }
                        returnCursor.close();
                        File temp = new File(Environment.getExternalStorageDirectory(), FILE_PATH + "/" + attachmentName);
                        temp.getParentFile().mkdirs();
                        // Streams the attachment from the provider in 4096-byte chunks on this
                        // thread, stopping at the first read that returns zero or less; both
                        // failure paths show the same toast and lower the flag.
                        try (InputStream input = getContentResolver().openInputStream(uri);
                             FileOutputStream output = new FileOutputStream(temp)) {
                            byte[] buf = new byte[4096];
                            int bytesRead;

                            while ((bytesRead = input.read(buf)) > 0) {
                                output.write(buf, 0, bytesRead);
                            }
                        } catch (java.io.FileNotFoundException e) {

                            Toast.makeText(this, R.string.file_not_share, Toast.LENGTH_SHORT).show();

                            isShareToCollectionPage = false;
                            e.printStackTrace();
                        } catch (IOException e) {

                            Toast.makeText(this, R.string.file_not_share, Toast.LENGTH_SHORT).show();

                            isShareToCollectionPage = false;
                            e.printStackTrace();
                        }
                    } else if (GetItemFrom[2].contains("media")) {
                        // Reads the first four columns of the first row by position and takes
                        // column 1 as the absolute path; the file name is the last segment of that
                        // path.
                        Cursor cur = this.getContentResolver().query(uri, null, null, null, null);
                        String thumbNail, path, size, type;
                        cur.moveToFirst();
                        thumbNail = cur.getString(0);
                        path = cur.getString(1);
                        size = cur.getString(2);
                        type = cur.getString(3);
                        cur.close();
                        ToFilePath = path.split("/");
                        FileName = ToFilePath[ToFilePath.length - 1];
                        filesName[0] = FileName;
                        file = new File(path);
                        files[0] = file;
                    } else {
                        // For other content URIs the MediaStore DATA column supplies the path;
                        // managedQuery ties the cursor to this activity's lifecycle.
                        if (GetItemFrom[0].contains("content")) {
                            String[] proj = {MediaStore.Images.Media.DATA};
                            Cursor cursor = managedQuery(uri, proj, null, null, null);
                            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                            cursor.moveToFirst();
                            String filePath = cursor.getString(column_index);
                            ToFilePath = filePath.split("/");
                            fileName = ToFilePath[ToFilePath.length - 1];
                            filesName[0] = fileName;
                            file = new File(filePath);
                            files[0] = file;
                        } else {
                            String strUri = uri.toString();
                            final String PREFIX_FILE = "/file/";
                            int index = strUri.indexOf(PREFIX_FILE);
                            if (index != -1)
                                strUri = strUri.substring(index + PREFIX_FILE.length());
                            Uri u = Uri.parse(strUri);
                            String filePath = u.getPath();
                            ToFilePath = filePath.split("/");
                            fileName = ToFilePath[ToFilePath.length - 1];
                            filesName[0] = fileName;
                            file = new File(filePath);
                            files[0] = file;
                        }
                    }
                    // a Gmail attachment is already saved, or failed, and leaves nothing to copy
                    isShareToCollectionPage = files[0] != null;
                }
            } else if (getIntent().getAction().equals(Intent.ACTION_SEND_MULTIPLE)) {
                Bundle bundle1 = getIntent().getExtras();
                if (bundle1.containsKey(Intent.EXTRA_STREAM)) {
                    // Each URI fills its own slot in the parallel arrays: content URIs use the
                    // MediaStore DATA path, and all others use the URI path directly, with its
                    // last segment as the name.
                    ArrayList<Uri> uris = bundle1.getParcelableArrayList(Intent.EXTRA_STREAM);
                    filesName = new String[uris.size()];
                    files = new File[uris.size()];
                    for (int i = 0; i < uris.size(); i++) {
                        String[] GetItemFrom = uris.get(i).toString().split("/");
                        if (GetItemFrom[0].contains("content")) {
                            String[] proj = {MediaStore.Images.Media.DATA};
                            Cursor cursor = managedQuery(uris.get(i), proj, null, null, null);
                            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                            cursor.moveToFirst();
                            String filePath = cursor.getString(column_index);
                            ToFilePath = filePath.split("/");
                            fileName = ToFilePath[ToFilePath.length - 1];
                            filesName[i] = fileName;
                            file = new File(filePath);
                            files[i] = file;
                        } else {
                            ToFilePath = uris.get(i).getPath().split("/");
                            fileName = ToFilePath[ToFilePath.length - 1];
                            filesName[i] = fileName;
                            file = new File(uris.get(i).getPath());
                            files[i] = file;
                        }

                    }
                    // Raised even for an empty list, in which case the copy thread has nothing to
                    // copy and reports 0.
                    isShareToCollectionPage = true;
                }
            }
        }


        if (isShareToCollectionPage) {
            // Lowered at once so a later call, for example from onNewIntent, copies again only if
            // a new share raises the flag.
            isShareToCollectionPage = false;
            final Dialog pd = new Dialog(this, R.style.My_Dialog);
            pd.requestWindowFeature(Window.FEATURE_NO_TITLE);
            pd.setContentView(R.layout.progress_dialog1);
            TextView message = (TextView) pd.findViewById(R.id.message);
            message.setText("Copy to EnFile");
            // Created on the UI thread, so handleMessage runs there and can dismiss the dialog and
            // show a toast; 0 closes silently and -1 also shows the failure toast.
            final Handler handler = new Handler() {
                @Override
                public void handleMessage(final Message msg) {
                    pd.dismiss();
                    switch (msg.what) {
                        case 0:
                            break;
                        case -1:
                            Toast.makeText(MainActivity.this, R.string.file_not_share, Toast.LENGTH_SHORT).show();
                    }
                }
            };
            // copy the shared files into the Enshare folder off the UI thread, from the arrays of
            // this share even if a new one replaces them; -1 tells the handler a copy failed
            final File[] copyFiles = files;
            final String[] copyNames = filesName;
            final Runnable runnable = new Runnable() {
                public void run() {
                    int result = 0;
                    for (int i = 0; i < copyFiles.length; i++) {
                        // One failure marks the whole batch -1, but the loop still tries every
                        // remaining file.
                        if (CopyToEnshare(copyNames[i], copyFiles[i]) != 0) result = -1;
                    }
                    handler.sendEmptyMessage(result);
                }
            };
            // Shown before the thread starts, so the handler's dismiss cannot run ahead of show
            // and leave the dialog open.
            pd.show();
            Thread copyThread = new Thread(runnable);
            copyThread.start();
        }
    }
}
