/*
 * Each start command builds the file name as name.type from the intent's extras, so a missing
 * extra puts the text "null" into the name. It then reads the URL in the link extra and writes it
 * in 8192-byte chunks until the stream ends, the thread is interrupted or an error is printed.
 * However the copy ends, the service stops itself afterwards.
 */
package com.torverix.videodezdownloader.Extra;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

// The download service: copies the link into the Downloads folder in a thread that stopThread() ends.
public class DownloadManager extends Service {

    /**
     * Holds only the most recently started thread: each onStartCommand overwrites it, so
     * stopThread() reaches only that one.
     */
    private static Thread thread;

    public static void stopThread() {
        if (thread != null)
            thread.interrupt();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        thread = new Thread() {
            @Override
            public void run() {
                File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                        intent.getStringExtra("name") + "." + intent.getStringExtra("type"));
                try (InputStream in = new URL(intent.getStringExtra("link")).openStream();
                     OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    // The interrupt flag is checked before each read, so a stop takes effect
                    // between chunks and leaves whatever was already written in the file. The loop
                    // also ends when read returns -1 at end of stream.
                    while (!isInterrupted() && (n = in.read(buffer)) > 0)
                        out.write(buffer, 0, n);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                stopSelf();
            }
        };
        thread.start();
        // If the process is killed, the system does not recreate the service to repeat the
        // download.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
