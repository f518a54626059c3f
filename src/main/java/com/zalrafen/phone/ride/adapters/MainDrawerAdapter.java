/*
 * Feeds a fixed array of menu entries, each a string resource plus an image resource, into a list
 * view, one row per array element. Rows are inflated once and then reused: the first bind stores a
 * ViewHolder in the row's tag, and later binds read it back instead of searching the view tree
 * again.
 */
package com.zalrafen.phone.ride.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrafen.phone.ride.R;

public class MainDrawerAdapter extends BaseAdapter {

    public final Context context;
    /**
     * Indexed directly by position in getCount, getItem and getView, so it must be non-null and
     * cover every position the list asks for once the adapter is attached.
     */
    public MenuItem[] data;
    public int selectedItem;

    public static class MenuItem {
        public final int stringResource;
        public final int imageResource;

        public MenuItem(int stringResource,int imageResource) {
            this.stringResource = stringResource;
            this.imageResource = imageResource;
        }
    }

    private static class ViewHolder {
        public final View view;
        public final TextView textView;
        public final ImageView imageView;
        public ViewHolder(View view) {
            this.view = view;
            textView = view.findViewById(R.id.txtMenuName);
            imageView = view.findViewById(R.id.imgIcon);
        }
    }

    public MainDrawerAdapter(Context context,MenuItem[] data) {
        this.context = context;
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.length;
    }

    @Override
    public Object getItem(int position) {
        return data[position];
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        // A null convertView means the list has no recycled row to offer, so a new row is inflated
        // and its holder is cached in the tag. Otherwise the tag is cast back to the ViewHolder
        // stored here earlier.
        if (convertView == null) {
            // inflate the layout
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.drawer_list_item, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // feed data into views
        MenuItem menuItem = data[position];
        viewHolder.textView.setText(menuItem.stringResource);
        // Set on every bind, so each row, whether new or reused, ends with a transparent
        // background.
        viewHolder.view.setBackgroundColor(Color.TRANSPARENT);
        viewHolder.imageView.setImageResource(menuItem.imageResource);

        return convertView;
    }

    /**
     * Stores the index and calls notifyDataSetChanged, which makes the list redraw every row
     * rather than only the two whose state changed.
     */
    public void setSelectedItem(int selectedItem) {
        this.selectedItem = selectedItem;
        notifyDataSetChanged();
    }
}
