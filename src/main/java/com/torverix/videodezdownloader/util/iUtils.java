/*
 * Shows a message as a long toast. The caller needs a thread with a Looper, normally the main
 * thread.
 */
package com.torverix.videodezdownloader.util;

import android.content.Context;
import android.widget.Toast;

public class iUtils {

    public static void ShowToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
