package com.galretec.utils;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.galretec.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * README example, not a test: runs DownloadPdfTask, or OpenPdfTask with -Dtask=open, on -Durl, -Did
 * and -Dprefix as a screen of an app does, then prints the saved file and the started intent or the
 * toast. For OpenPdfTask it installs one viewer app for the URL's scheme, as a device has.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        String url = System.getProperty("url");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AsyncTask<String, Void, String[]> task;
        if ("open".equals(System.getProperty("task"))) {
            // OpenPdfTask may hand the URL to a viewer, so one is registered for its scheme;
            // without it that path ends in a toast.
            TaskRunner.addViewer(activity, Uri.parse(url).getScheme());
            task = new OpenPdfTask(activity);
        } else {
            task = new DownloadPdfTask(activity);
        }

        // The id and prefix default to empty strings; the URL has no default.
        TaskRunner.run(task, url, System.getProperty("id", ""), System.getProperty("prefix", ""));

        // listFiles returns null when the folder was never created.
        File[] saved = new File(activity.getExternalCacheDir(), activity.getString(R.string.root_folder_name)).listFiles();
        if (saved == null || saved.length == 0) {
            System.out.println("saved: no file written");
        }
        for (File file : saved == null ? new File[0] : saved) {
            System.out.println("saved: " + file + " (" + file.length() + " bytes)");
        }
        // Null when nothing was started; the latest toast is printed instead, which is null if no
        // toast was shown.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent != null) {
            System.out.println("started: " + intent.getAction() + " data=" + intent.getData() + " type=" + intent.getType()
                    + " flags=0x" + Integer.toHexString(intent.getFlags()));
        } else {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
