/*
 * The folder button opens FolderPicker. The generate button passes the typed text to
 * GeneratingDownloadLinks.Start, along with the default HTTPS socket factory and the text's host.
 */
package com.torverix.videodezdownloader;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.torverix.videodezdownloader.folder.picker.FolderPicker;
import com.torverix.videodezdownloader.lib.GeneratingDownloadLinks;

import javax.net.ssl.HttpsURLConnection;

public class MainActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.generate).setOnClickListener(this);
        findViewById(R.id.folder).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.folder) {
            startActivity(new Intent(this, FolderPicker.class));
        } else {
            String url = ((EditText) findViewById(R.id.url)).getText().toString();
            // The same text fills three arguments. Uri.getHost() gives null for text with no
            // scheme, such as "example.com/v".
            GeneratingDownloadLinks.Start(this, url, url, url, HttpsURLConnection.getDefaultSSLSocketFactory(), Uri.parse(url).getHost());
        }
    }
}
