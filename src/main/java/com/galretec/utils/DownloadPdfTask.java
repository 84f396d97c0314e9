/*
 * Downloads the file at a URL into a folder on external storage and then hands it to another app
 * to view through a content URI. The caller passes the URL, a name part and a name prefix in one
 * array. onPreExecute shows a progress dialog, doInBackground copies the bytes and returns the
 * same array, and onPostExecute closes the dialog and then reports a failure or launches the
 * viewer. downloadFile and showIntent each rebuild the root folder and file name from that array,
 * so the two must stay in step.
 */
package com.galretec.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.galretec.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;

public class DownloadPdfTask extends AsyncTask<String, Void, String[]> {

    private Activity activity;
    /**
     * Static, so every instance shares it; each start sets it to true, and in this class only
     * setPdfLoading clears it.
     */
    private static boolean isPdfLoading = true;
    private String directoryLocation=null;
    /**
     * downloadFile writes this on the background thread, and onPostExecute reads it after
     * AsyncTask has finished doInBackground.
     */
    private boolean downloadFailed = false;

    public DownloadPdfTask(Activity activity) {
        this.activity = activity;
        // The folder name comes from a string resource and is joined to the storage root in both
        // downloadFile and showIntent.
        directoryLocation = activity.getResources().getString(R.string.root_folder_name);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        isPdfLoading = true;
        Utils.showProgressDialog(activity, false, "Loading...");
    }

    @Override
    protected String[] doInBackground(String... params) {
        downloadFile(params);
        // Returning the input array hands the URL and name parts to onPostExecute unchanged.
        return params;
    }

    @Override
    protected void onPostExecute(String[] params) {
        super.onPostExecute(params);
        Utils.dismissProgressDialog();
        // A download that threw is reported, and its empty or partial file is not offered.
        if (downloadFailed) {
            Toast.makeText(activity, "Download failed.", Toast.LENGTH_LONG).show();
            return;
        }
        showIntent(params);
    }

    private void showIntent(String[] data) {
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // substring(1) drops the leading dot, so ".pdf" is looked up as "pdf"; a null
            // extension throws here and is caught below.
            String type = mime.getMimeTypeFromExtension(fileExt(data[0]).substring(1));

            Uri uri = null;
            // Must pick the same root as downloadFile: public external storage up to Android 10,
            // the app's external cache folder after it.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q)
                uri = FileProvider.getUriForFile(
                        activity,
                        "com.nskparentpallavi.utils.GenericFileProvider",
                        new File(Environment.getExternalStorageDirectory(), directoryLocation + data[2] + data[1] + fileExt(data[0])));
            else {
                uri = FileProvider.getUriForFile(
                        activity,
                        "com.nskparentpallavi.utils.GenericFileProvider",
                        new File(activity.getExternalCacheDir(), directoryLocation + data[2] + data[1] + fileExt(data[0])));
            }

            System.out.println("uri path " + uri.getPath());
            intent.setDataAndType(uri, type);
            // The read grant lets the receiving app open the content URI that the FileProvider
            // issued.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(intent);

        } catch (Exception e) {
            // Reached when no app handles the type or getUriForFile rejects a path outside the
            // provider's configured folders.
            Toast.makeText(activity, "No handler for this type of file.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Saves the body at params[0] as params[2] + params[1] + extension, e.g. URL ".../a.PDF?v=2",
     * "report" and "7_" give "7_report.pdf". Any exception sets downloadFailed instead of
     * propagating.
     */
    private void downloadFile(String[] params) {
        File file = null;

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            System.out.println("Android 10 and below");
            file = new File(Environment.getExternalStorageDirectory(), directoryLocation);
        } else {
            System.out.println("Android 11 and above");
            file = new File(activity.getExternalCacheDir(), directoryLocation);
        }

        try {
            if (!file.exists()) {
                // mkdir creates only the last folder level and its result is ignored, so a missing
                // parent shows up when the file is created.
                file.mkdir();
            }
            File target = new File(file, params[2] + params[1] + fileExt(params[0]));
            // Rejects names that resolve outside the folder, such as a prefix of "../", by
            // throwing into the catch below.
            if (!target.getCanonicalPath().startsWith(file.getCanonicalPath() + File.separator)) {
                throw new IOException("Invalid file name");
            }
            file = target;

            // An existing file of the same name is replaced, not appended to.
            if (file.exists()) {
                file.delete();
            }

            file.createNewFile();
            FileOutputStream fileOutput = new FileOutputStream(file);
            // The cast expects the content handler to return a stream; anything else throws
            // ClassCastException into the general catch.
            InputStream inputStream = (InputStream) new URL(params[0]).openConnection().getContent();

            byte[] buffer = new byte[8192];
            int bufferLength = 0;

            // read returns -1 at end of stream, so the loop ends there.
            while ((bufferLength = inputStream.read(buffer)) > 0) {
                fileOutput.write(buffer, 0, bufferLength);
            }
            fileOutput.close();
            inputStream.close();
        } catch (IOException e) {
            downloadFailed = true;
        } catch (Exception e) {
            downloadFailed = true;
        }
    }

    private String fileExt(String url) {
        if (url.indexOf("?") > -1) {
            url = url.substring(0, url.indexOf("?"));
        }
        if (url.lastIndexOf(".") == -1) {
            return null;
        } else {
            String ext = url.substring(url.lastIndexOf("."));
            if (ext.indexOf("%") > -1) {
                ext = ext.substring(0, ext.indexOf("%"));
            }
            if (ext.indexOf("/") > -1) {
                ext = ext.substring(0, ext.indexOf("/"));
            }
            // Locale.ENGLISH keeps lowering independent of the device language, so ".PDF" becomes
            // ".pdf" on every locale.
            return ext.toLowerCase(Locale.ENGLISH);
        }
    }

    public static void setPdfLoading(boolean isPdfLoading) {
        DownloadPdfTask.isPdfLoading = isPdfLoading;
    }

    public static boolean isPdfLoading() {
        return isPdfLoading;
    }

}
