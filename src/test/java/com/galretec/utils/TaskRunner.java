package com.galretec.utils;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * Helpers for the tests and the README example: a local server of PDF bytes, a viewer app for a URL
 * scheme, and a task run to its end.
 */
final class TaskRunner {

    /**
     * Tests compare saved and viewed content to these bytes exactly.
     */
    static final byte[] PDF = "%PDF-1.4\n%%EOF\n".getBytes(StandardCharsets.US_ASCII);

    private TaskRunner() {
    }

    /** Serves PDF for every path on 127.0.0.1, on a free port. */
    static HttpServer serve() throws IOException {
        // Port 0 lets the system pick a free port; binding to loopback keeps the server local.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "application/pdf");
            // The length is declared up front, so the body must be exactly PDF.length bytes.
            exchange.sendResponseHeaders(200, PDF.length);
            exchange.getResponseBody().write(PDF);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** Installs one app that views URLs of the scheme, as a device with a browser has. */
    static void addViewer(Activity activity, String scheme) throws PackageManager.NameNotFoundException {
        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.ViewActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme(scheme);
        // The activity is added before its filter, so the filter attaches to a known component.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    /** Executes the task as a caller does, waits for the download, then lets onPostExecute run. */
    static void run(AsyncTask<String, Void, String[]> task, String url, String id, String prefix) throws Exception {
        // get blocks until doInBackground ends and throws TimeoutException after 30 seconds.
        task.execute(url, id, prefix).get(30, TimeUnit.SECONDS);
        // onPostExecute is posted to the main looper; without idling it, no toast, intent or
        // dismissal would happen.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
