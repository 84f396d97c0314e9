package com.galretec.utils;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * Progress dialog shared by the download tasks. It is kept in a static field, so the task that shows
 * it can dismiss it when its download ends.
 */
public class Utils {

    private static ProgressDialog progressDialog;

    public static void showProgressDialog(Activity activity, boolean isCancelable, String message) {
        // The new dialog replaces the stored one, so dismissProgressDialog reaches only the most
        // recently shown dialog.
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(isCancelable);
        progressDialog.show();
    }

    public static void dismissProgressDialog() {
        // Does nothing when no dialog was ever shown or the stored one is already closed.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
