/*
 * ListView adapter that shows each path string in its list as the last path segment, in an 18sp
 * text row.
 */
package com.ralreno.appdev.fileoperate;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public final class FileListAdapter extends BaseAdapter {
    private List<String> items = new ArrayList<>();
    private Context context;

    public FileListAdapter(List<String> items, Context context) {
        // Keeps the caller's list itself rather than a copy, so the caller's later additions
        // appear after notifyDataSetChanged.
        this.items = items;
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView tv_file;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.filelist_item, null);
            tv_file = convertView.findViewById(R.id.tv_upload_item);
            // The row's TextView is stored as the tag, so recycled rows skip findViewById.
            convertView.setTag(tv_file);
        } else {
            tv_file = (TextView) convertView.getTag();
        }
        String fileName = items.get(position);
        // "/sdcard/a/b.pdf" shows as "b.pdf". With no "/", lastIndexOf gives -1 and the whole
        // string is shown.
        tv_file.setText(fileName.substring(fileName.lastIndexOf("/") + 1));
        tv_file.setTextSize(18);
        return convertView;
    }
}
