/*
 * Runs an update in three steps. The caller sets updateMsg and apkUrl and calls checkUpdateInfo,
 * which shows the offer. Tapping 下载 opens a horizontal progress dialog and copies apkUrl on a
 * worker thread into countdown.apk under the save path. When the copy ends, the main-looper
 * handler closes the dialog and opens the package installer on that file, but only if no exception
 * occurred. Both dialogs are built from the given context, so it must be able to show dialogs.
 */
package com.ralmetix.countdown;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.net.URL;

/** Offers a newer version, downloads its apk into savePath and opens the installer for it. */
public class UpdateManger {

    Context mContext;
    String mSavePath;
    /**
     * Both public fields must be set before checkUpdateInfo, because the dialog shows updateMsg
     * and the download opens apkUrl.
     */
    public String updateMsg = "";
    public String apkUrl = "";
    ProgressDialog mProgressDialog;
    /**
     * Bound to the main looper, so work posted from the download thread runs on the UI thread,
     * whichever thread built this object.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());

    public UpdateManger(Context context, String savePath) {
        mContext = context;
        mSavePath = savePath;
    }

    public void checkUpdateInfo() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("软件版本更新");
        builder.setMessage(updateMsg);
        builder.setPositiveButton("下载", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                showDownloadDialog();
            }
        });
        builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    void showDownloadDialog() {
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setTitle("正在下载");
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.show();
        new Thread() {
            @Override
            public void run() {
                final File apkFile = new File(mSavePath, "countdown.apk");
                boolean ok = false;
                try {
                    URLConnection conn = new URL(apkUrl).openConnection();
                    // getContentLength returns -1 when the server sends no length, and the bar
                    // then stays at zero.
                    int length = conn.getContentLength();
                    int count = 0;
                    int read;
                    byte[] buffer = new byte[4096];
                    try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(apkFile)) {
                        while ((read = in.read(buffer)) > 0) {
                            out.write(buffer, 0, read);
                            count += read;
                            // Example: after 2,048,000 of 4,096,000 bytes the bar shows 2048000 *
                            // 100 / 4096000 = 50.
                            if (length > 0) mProgressDialog.setProgress(count * 100 / length);
                        }
                    }
                    // Reached only when the whole stream has been copied and both streams have
                    // closed; an exception anywhere before this leaves ok false.
                    ok = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // An anonymous Runnable can capture only an effectively final local, hence this
                // copy of ok.
                final boolean downloaded = ok;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mProgressDialog.dismiss();
                        // After a failed download only the dialog closes, and whatever part of the
                        // file was written stays on disk.
                        if (downloaded) installApk(apkFile);
                    }
                });
            }
        }.start();
    }

    void installApk(File apkFile) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        // NEW_TASK lets the installer start even when the context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }
}
