/*
 * Binds a list of FilePojo entries to rows of the fp_filerow layout, showing a folder or file icon
 * and the entry's name for each position. The adapter keeps the same list it hands to
 * ArrayAdapter, so getView reads from the entries that ArrayAdapter counts.
 */
package com.torverix.videodezdownloader.folder.picker;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torverix.videodezdownloader.R;

import java.util.ArrayList;

public class FolderAdapter extends ArrayAdapter<FilePojo>
{
    Activity context;
    ArrayList<FilePojo> myList;

    public FolderAdapter(Activity context, ArrayList<FilePojo> objects)
    {
        super(context, R.layout.fp_filerow, objects);
        this.context = context;
        this.myList = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = context.getLayoutInflater();
        // A fresh row is inflated on every call and convertView is never reused. attachToRoot is
        // false because the ListView adds the returned row itself.
        View row = inflater.inflate(R.layout.fp_filerow, parent, false);

        ImageView iv_icon = row.findViewById(R.id.fp_iv_icon);
        TextView tv_name = row.findViewById(R.id.fp_tv_name);


        if(myList.get(position).isFolder())
        	iv_icon.setImageResource(R.drawable.fp_folder);
        else
        	iv_icon.setImageResource(R.drawable.fp_file);
        
        tv_name.setText(myList.get(position).getName());

        return row;
    }

}
