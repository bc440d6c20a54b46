/*
 * Shows each DownloadLinkItem as a list row, with its title in the label view and its size text in
 * the size view of the layout given to the constructor.
 */
package com.torverix.videodezdownloader.Adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.torverix.videodezdownloader.R;
import com.torverix.videodezdownloader.model.DownloadLinkItem;

import java.util.ArrayList;

public class DownloadLinksAdaptor extends ArrayAdapter<DownloadLinkItem> {

    Activity context;
    int layout;

    public DownloadLinksAdaptor(Activity context, int layout, ArrayList<DownloadLinkItem> objects) {
        super(context, layout, objects);
        this.context = context;
        this.layout = layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is never reused. The layout must
        // contain TextViews with the ids label and size.
        View row = context.getLayoutInflater().inflate(layout, parent, false);
        ((TextView) row.findViewById(R.id.label)).setText(getItem(position).getTitle());
        ((TextView) row.findViewById(R.id.size)).setText(getItem(position).getSize());
        return row;
    }
}
