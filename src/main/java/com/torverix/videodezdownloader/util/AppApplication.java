/*
 * Keeps a static reference to the running Application, so getInstance() returns null until
 * onCreate has run. getDownloadService() builds an explicit intent for the DownloadManager
 * service.
 */
package com.torverix.videodezdownloader.util;

import android.app.Application;
import android.content.Intent;

import com.torverix.videodezdownloader.Extra.DownloadManager;

public class AppApplication extends Application {

    private static AppApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static AppApplication getInstance() {
        return instance;
    }

    public Intent getDownloadService() {
        return new Intent(this, DownloadManager.class);
    }
}
