/*
 * Downloads an APK from a URL into the cache directory while showing a progress dialog. Once the
 * file is confirmed to be this package, signed the same way as the installed app, it opens the
 * system installer on it. downloadFile builds the dialog, deletes any earlier file and starts an
 * asynchronous request. The request's handler updates the progress bar, checks the result and
 * launches the install intent. A failed download only dismisses the dialog.
 */
package org.cocos2dx.lua.tools;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RangeFileAsyncHttpResponseHandler;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpUriRequest;

public final class DownloadFile {
    /**
     * Created by each downloadFile call and cleared once it is dismissed.
     */
    private ProgressDialog progressDialog = null;
    private Context context;

    public DownloadFile(Context context) {
        this.context = context;
    }

    /** release progress ui */
    private void dismissProgressDialog() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /** true if the archive is this package, signed with the installed signatures */
    private boolean matchesInstalledSignature(String apkPath) {
        // Any lookup failure counts as a mismatch, so an unreadable archive is never offered for
        // install.
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !context.getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals compares the two signature arrays element by element, in order.
            return installed.signatures != null && Arrays.equals(archive.signatures, installed.signatures);
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * 下载包
     * 
     * @param fileURL apk 文件的URL地址
     * @param isDownloadFromBreak true 断点下载 false 重新下载
     */
    public final void downloadFile(String fileURL,
            final boolean isDownloadFromBreak) {
        // Fixed name built from the package name, so every download targets the same cache file.
        final String filePath = context.getCacheDir().getAbsolutePath() + "/"
                + context.getPackageName() + ".apk";

        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle("更新");
        progressDialog.setMessage("下载");
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.show();

        // Any earlier file is removed before the request starts.
        File f = new File(filePath);
        if (f.exists()) {
            f.delete();
        }
        RangeFileAsyncHttpResponseHandler handler = new RangeFileAsyncHttpResponseHandler(
                f) {

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                dismissProgressDialog();

                // A mismatched archive is deleted and no installer opens.
                if (!matchesInstalledSignature(filePath)) {
                    new File(filePath).delete();
                    return;
                }

                // Before Android 7.0 the installer reads the file from another process, so the cache
                // file is made world readable.
                String command = "chmod 644 " + filePath;
                try {
                    Runtime.getRuntime().exec(command);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Intent show = new Intent(Intent.ACTION_VIEW);
                show.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // From Android 7.0 a file:// URI may not leave the app; FileProvider gives a
                // content:// one that the grant lets the installer read.
                Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                        ? FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file)
                        : Uri.parse("file://" + filePath);
                show.setDataAndType(uri,
                        "application/vnd.android.package-archive");
                context.startActivity(show);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                    File file) {
                dismissProgressDialog();

            }

            @Override
            public void updateRequestHeaders(HttpUriRequest uriRequest) {
                // When isDownloadFromBreak is false, the handler's own header setup is skipped and
                // the request keeps its default headers.
                if (isDownloadFromBreak) {
                    super.updateRequestHeaders(uriRequest);
                }
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                // Percentage of bytes received; for example, 512000 of 2048000 gives 25.
                progressDialog.setProgress((int) (bytesWritten * 1.0 / totalSize * 100));
            }
        };
        AsyncHttpClient httpClient = new AsyncHttpClient();
        // Allows up to 5 retries, with 5000 ms as the client's timeout setting.
        httpClient.setMaxRetriesAndTimeout(5, 5000);
        httpClient.get(fileURL, handler);
    }

}
