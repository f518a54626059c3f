/*
 * Draws each activity row of ActivitiesDialog with its route name, date and a checkbox. The
 * checkbox state comes from the selection list the dialog shares. Clicking the checkbox adds or
 * removes that row's position in the same list, so dialog and adapter work from one selection.
 */
package com.zalrafen.phone.ride.sport;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrafen.phone.ride.R;
import com.zalrafen.shared.events.common.ActivityData;

import java.util.List;

public class ActivitiesDialogAdapter extends ArrayAdapter
{
    public int mListViewMode;
    public List<Integer> mSelectedItems;
    public Context _context;
    public final List<ActivityData> _activities;

    public ActivitiesDialogAdapter(int listViewMode, Context context, List<ActivityData> objects, List<Integer> selectedItems) {
        super(context, R.layout.ride_activity_item, objects);
        mListViewMode = listViewMode;
        _context = context;
        _activities = objects;
        mSelectedItems = selectedItems;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call instead of reusing convertView, so each click
        // listener captures its own position. The context must be an Activity for this cast.
        LayoutInflater lf = ((Activity) _context).getLayoutInflater();
        @SuppressLint({"InflateParams", "ViewHolder"}) View v = lf.inflate(R.layout.ride_activity_item, parent, false);
        TextView t1 = (TextView) v.findViewById(R.id.title);
        TextView t2 = (TextView) v.findViewById(R.id.descr);
        final CheckBox chk = (CheckBox) v.findViewById(R.id.checkBox);
        // With a null selection list every box is unchecked, and the click listener below returns
        // without changes.
        chk.setChecked(mSelectedItems != null && mSelectedItems.contains(position));


        // INVISIBLE, unlike GONE, keeps the checkbox's space in the row, so layout is the same in
        // both modes.
        if(mListViewMode == ListView.CHOICE_MODE_MULTIPLE) {
            chk.setVisibility(View.VISIBLE);
        } else {
            chk.setVisibility(View.INVISIBLE);
        }

        chk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mSelectedItems == null) return;

                if(chk.isChecked()) {
                    mSelectedItems.add(position);
                } else {
                    mSelectedItems.remove(Integer.valueOf(position));
                }
            }
        });

        t1.setText(_activities.get(position).RouteName);
        t2.setText(_activities.get(position).Date);

        return v;
    }
}
