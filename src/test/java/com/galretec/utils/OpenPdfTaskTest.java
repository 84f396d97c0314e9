/*
 * Runs OpenPdfTask under two package names against a loopback PDF server. Under the app's own name
 * the test expects the downloaded copy to be viewed through the file provider. Under another name
 * it expects the file still saved and the original URL opened in whatever app handles its scheme,
 * or a toast when no app does.
 */
package com.galretec.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.galretec.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class OpenPdfTaskTest {

    private HttpServer server;
    private Activity activity;
    private File folder;
    private String url;

    @Before
    public void setUp() throws Exception {
        server = TaskRunner.serve();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        folder = new File(activity.getExternalCacheDir(), activity.getString(R.string.root_folder_name));
        // Shared URL: an upper-case .PDF extension followed by a query, saved as inv_42.pdf for
        // prefix inv_ and id 42.
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/docs/Report.PDF?v=1.2";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void thisBuildViewsDownloadedCopyAndUrlWithoutExtensionShowsToast() throws Exception {
        // No viewer app is installed in this test, yet a view intent for the provider's content
        // URI is still expected.
        TaskRunner.run(new OpenPdfTask(activity), url, "42", "inv_");

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("com.nskparentpallavi.utils.GenericFileProvider", intent.getData().getAuthority());
        assertEquals("application/pdf", intent.getType());
        try (InputStream viewed = activity.getContentResolver().openInputStream(intent.getData())) {
            assertArrayEquals(TaskRunner.PDF, viewed.readAllBytes());
        }

        TaskRunner.run(new OpenPdfTask(activity), "http://localhost:" + server.getAddress().getPort() + "/report", "1", "");
        assertEquals("No handler for this type of file.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void otherBuildDownloadsFileAndOpensLinkInViewer() throws Exception {
        // Same task, but this activity reports another package name, which the test expects to
        // switch the task to opening the link.
        Activity other = Robolectric.buildActivity(OtherBuildActivity.class).setup().get();
        // Static flag, cleared first so the assertion below reflects this run only.
        OpenPdfTask.setPdfLoading(false);
        // Installs one app that handles http links; the next test omits it and gets a toast
        // instead.
        TaskRunner.addViewer(other, "http");

        TaskRunner.run(new OpenPdfTask(other), url, "42", "inv_");

        assertTrue(OpenPdfTask.isPdfLoading());
        assertArrayEquals(TaskRunner.PDF, Files.readAllBytes(new File(folder, "inv_42.pdf").toPath()));
        Intent intent = shadowOf(other).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The intent carries the original web URL, not a content URI for the saved copy.
        assertEquals(Uri.parse(url), intent.getData());
    }

    @Test
    public void otherBuildWithNoViewerShowsToastAndEscapingPrefixWritesNothing() throws Exception {
        Activity other = Robolectric.buildActivity(OtherBuildActivity.class).setup().get();
        // No viewer is added, and the ../ prefix aims the file outside the folder.
        TaskRunner.run(new OpenPdfTask(other), url, "2", "../");

        assertNull(shadowOf(other).getNextStartedActivity());
        assertEquals(other.getString(R.string.no_activity_found), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(folder, "../2.pdf").exists());
    }

    /** A screen of an app built under another package name. */
    public static class OtherBuildActivity extends Activity {
        @Override
        public String getPackageName() {
            return "com.example.other";
        }
    }
}
