/*
 * Downloads a document in the background and opens it in a viewing app afterwards. onPreExecute
 * shows a progress dialog and raises the shared loading flag, doInBackground saves the URL's body
 * under the root folder with a name built from the same array, and onPostExecute closes the dialog
 * and calls showIntent. When the package name is com.galretec the saved copy is offered through a
 * FileProvider content URI; any other package sends the URL itself to a viewer, although the
 * download has still run. showIntent and downloadFile must derive identical paths from the array.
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

public class OpenPdfTask extends AsyncTask<String, Void, String[]> {

    private Activity activity;
    /**
     * Shared by all OpenPdfTask instances and separate from the flag of the same name in
     * DownloadPdfTask; each start sets it to true.
     */
    private static boolean isPdfLoading = true;
    private String directoryLocation=null;
    /**
     * Set on the worker thread and read in showIntent after onPostExecute begins.
     */
    private boolean downloadFailed = false;

    public OpenPdfTask(Activity activity) {
        this.activity = activity;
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
        // The array goes through unchanged so showIntent can rebuild the path from it.
        return params;
    }

    @Override
    protected void onPostExecute(String[] params) {
        super.onPostExecute(params);
        Utils.dismissProgressDialog();
        // No failure check here, because showIntent only consults downloadFailed in the branch
        // that opens the local copy.
        showIntent(params);
    }

    private void showIntent(String[] data) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Only the com.galretec build opens the downloaded copy; other builds open the URL directly.
        if (activity.getPackageName().equals("com.galretec")) {
            // A download that threw is reported, and its empty or partial file is not offered.
            if (downloadFailed) {
                Toast.makeText(activity, "Download failed.", Toast.LENGTH_LONG).show();
                return;
            }
            try {
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                // Null from fileExt throws here, inside the try, so a URL without a dot ends in the
                // toast below.
                String type = mime.getMimeTypeFromExtension(fileExt(data[0]).substring(1));

                if (type == null) {
                    // MimeTypeMap has no type for some extensions; falling back to PDF still gives
                    // viewers a type to match.
                    type = "application/pdf";
                }
                Uri uri = null;
                // Same SDK split as downloadFile, so the URI names the file that was written.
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
                intent.setDataAndType(uri, type);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Without the read grant the viewer could not open the content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivity(intent);
            } catch (Exception e) {
                // Also catches getUriForFile rejecting a path outside the provider's configured
                // folders, and no app handling the type.
                Toast.makeText(activity, "No handler for this type of file.", Toast.LENGTH_LONG).show();
            }
        } else {
            // Other builds give the raw URL to whatever app handles it, such as a browser.
            intent.setData(Uri.parse(data[0]));
            // With no flags this lists every matching activity; an empty list means startActivity
            // would throw, so a toast is shown instead.
            boolean isIntentSafe = activity.getPackageManager().queryIntentActivities(intent, 0).size() > 0;
            if (isIntentSafe) {
                activity.startActivity(intent);
            } else {
                Toast.makeText(activity, activity.getResources().getString(R.string.no_activity_found), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Writes params[0]'s body to params[2] + params[1] + extension inside the root folder; every
     * exception just sets downloadFailed.
     */
    private void downloadFile(String[] params) {
        File file =null;

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            System.out.println("Android 10 and below");
            file = new File(Environment.getExternalStorageDirectory(), directoryLocation);
        } else {
            System.out.println("Android 11 and above");
            file = new File(activity.getExternalCacheDir(), directoryLocation);
        }

        try {

            if (!file.exists()) {
                file.mkdir();
            }
            File target = new File(file, params[2] + params[1] + fileExt(params[0]));
            // A name whose canonical path leaves the folder, e.g. via "../", throws and so counts
            // as a failed download.
            if (!target.getCanonicalPath().startsWith(file.getCanonicalPath() + File.separator)) {
                throw new IOException("Invalid file name");
            }
            file = target;
            // Deleting first means each run starts from an empty file.
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            FileOutputStream fileOutput = new FileOutputStream(file);

            System.out.println("Storage path: " + file.getAbsolutePath());

            // getContent must yield an InputStream here; another content type fails the cast and
            // is caught below.
            InputStream inputStream = (InputStream) new URL(params[0]).openConnection().getContent();

            byte[] buffer = new byte[8192];
            int bufferLength = 0;

            // Copies 8192 bytes at a time until read returns -1.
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
            return ext.toLowerCase(Locale.ENGLISH);
        }
    }

    /**
     * Changes the one flag that every OpenPdfTask instance reads.
     */
    public static void setPdfLoading(boolean isPdfLoading) {
        OpenPdfTask.isPdfLoading = isPdfLoading;
    }

    public static boolean isPdfLoading() {
        return isPdfLoading;
    }
}
