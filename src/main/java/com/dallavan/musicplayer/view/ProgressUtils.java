/*
 * Builds a ProgressDialog with the given message that the back key cannot dismiss, and returns it
 * without showing it.
 */
package com.dallavan.musicplayer.view;

import android.app.ProgressDialog;
import android.content.Context;

public class ProgressUtils {

    public static ProgressDialog createProgressDialog(Context context, String message) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        return dialog;
    }
}
