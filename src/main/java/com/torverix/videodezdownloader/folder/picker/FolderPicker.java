/*
 * Lets the user walk down from the external storage root and save one folder as the download path.
 * show() records the folder as current and fills the list with one FilePojo per entry. Tapping a
 * folder row calls show() on that child. The choose button stores current's absolute path under
 * "path" in the "Video Downloader" preferences and closes the screen.
 */
package com.torverix.videodezdownloader.folder.picker;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torverix.videodezdownloader.R;

import java.io.File;
import java.util.ArrayList;

public class FolderPicker extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener
{
    File current;
    ArrayList<FilePojo> list;
    ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fp_main);
        listView = findViewById(R.id.fp_list);
        listView.setOnItemClickListener(this);
        findViewById(R.id.fp_choose).setOnClickListener(this);
        show(Environment.getExternalStorageDirectory());
    }

    void show(File dir)
    {
        current = dir;
        setTitle(dir.getAbsolutePath());
        list = new ArrayList<>();
        // listFiles() returns null when dir cannot be listed, and then the list stays empty.
        // Entries keep whatever order the file system gives.
        File[] files = dir.listFiles();
        if (files != null)
            for (File f : files)
                list.add(new FilePojo(f.getName(), f.isDirectory()));
        listView.setAdapter(new FolderAdapter(this, list));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Only folder rows respond, and each tap goes one level down from current.
        if (list.get(position).isFolder())
            show(new File(current, list.get(position).getName()));
    }

    @Override
    public void onClick(View v)
    {
        getSharedPreferences("Video Downloader", MODE_PRIVATE).edit().putString("path", current.getAbsolutePath()).apply();
        finish();
    }
}
