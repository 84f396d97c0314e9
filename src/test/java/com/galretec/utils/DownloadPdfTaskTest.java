/*
 * Runs DownloadPdfTask against a loopback server that answers every path with the same PDF bytes.
 * It then checks the file saved in the cache folder, the started view intent and the latest toast.
 * TaskRunner waits for the download and then idles the main looper, so the assertions see the
 * task's finished result.
 */
package com.galretec.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;

import com.galretec.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DownloadPdfTaskTest {

    private HttpServer server;
    private Activity activity;
    private File folder;

    @Before
    public void setUp() throws Exception {
        server = TaskRunner.serve();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Folder the saved files are expected in: the name from the string resource, under the
        // external cache dir.
        folder = new File(activity.getExternalCacheDir(), activity.getString(R.string.root_folder_name));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void downloadsFileAndViewsItThroughFileProvider() throws Exception {
        // The loading flag is static and outlives a test, so it is cleared first and the later
        // assertion shows that this run set it.
        DownloadPdfTask.setPdfLoading(false);
        // Upper-case extension plus a query: with prefix inv_ and id 42 the file is still expected
        // as inv_42.pdf.
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/docs/Report.PDF?v=1.2";

        TaskRunner.run(new DownloadPdfTask(activity), url, "42", "inv_");

        assertTrue(DownloadPdfTask.isPdfLoading());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ProgressDialog);
        // A progress dialog was shown for the download and has been dismissed by the time the
        // result arrives.
        assertFalse(dialog.isShowing());
        assertArrayEquals(TaskRunner.PDF, Files.readAllBytes(new File(folder, "inv_42.pdf").toPath()));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("content", intent.getData().getScheme());
        assertEquals("com.nskparentpallavi.utils.GenericFileProvider", intent.getData().getAuthority());
        assertEquals("application/pdf", intent.getType());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.getFlags());
        try (InputStream viewed = activity.getContentResolver().openInputStream(intent.getData())) {
            assertArrayEquals(TaskRunner.PDF, viewed.readAllBytes());
        }
    }

    @Test
    public void urlWithoutExtensionShowsToastEscapingPrefixWritesNothingAndFailedDownloadIsNotViewed() throws Exception {
        TaskRunner.run(new DownloadPdfTask(activity), "http://localhost:" + server.getAddress().getPort() + "/report", "1", "");
        assertEquals("No handler for this type of file.", ShadowToast.getTextOfLatestToast());

        TaskRunner.run(new DownloadPdfTask(activity), "http://127.0.0.1:" + server.getAddress().getPort() + "/a.pdf", "2", "../");
        // The ../ prefix would place the file beside the folder, not in it; nothing may be written
        // there.
        assertFalse(new File(folder, "../2.pdf").exists());

        TaskRunner.run(new DownloadPdfTask(activity), new File(folder, "missing.pdf").toURI().toString(), "3", "");
        // No earlier call drained the started-activity queue, so null means none of the three runs
        // started a viewer.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Download failed.", ShadowToast.getTextOfLatestToast());
    }
}
