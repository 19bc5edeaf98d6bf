/*
 * Adapts a list of files to list rows, each showing the file's name and its last-modified time
 * formatted as abbreviated month, day and year.
 */
package com.obveren.singkaraoke.util;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obveren.singkaraoke.R;

import java.io.File;
import java.util.List;

/** The FilesListAdapter class. */
public class FilesListAdapter extends ArrayAdapter<File> {

    /**
     * Instantiates a new files list adapter.
     *
     * @param context   The context
     * @param filesList The files list
     */
    public FilesListAdapter(final Context context, final List<File> filesList) {
        super(context, R.layout.recording_list_item_layout, filesList);
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final File item = getItem(position);

        // Only a null convertView inflates a new row; a recycled row is reused and both its text
        // views are overwritten below.
        if (convertView == null) {
            // With a null parent, the layout root's layout parameters are not applied when
            // inflating.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.recording_list_item_layout, null);
        }

        final TextView fileTitleTextView = convertView.findViewById(R.id.recording_file_name);
        final TextView dateCreatedTextView = convertView.findViewById(R.id.recording_date);

        fileTitleTextView.setText(item.getName());
        dateCreatedTextView.setText(DateFormat.format("MMM dd, yyyy", item.lastModified()));
        return convertView;
    }
}
