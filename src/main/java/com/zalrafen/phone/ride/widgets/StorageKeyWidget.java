/*
 * Shows a key entry made of a title, a data value and an icon, filled from XML attributes and
 * updated through two setters. init reads the attributes when present, inflates the child layout,
 * fills the texts, tints the icon and adds the layout as a child, so the setters work once any
 * constructor has returned.
 */
package com.zalrafen.phone.ride.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrafen.phone.ride.R;

public class StorageKeyWidget extends FrameLayout {

    public TextView titleText;
    public TextView dataText;
    public ImageView imageView;

    public StorageKeyWidget(Context context) {
        super(context);
        init(context, null);
    }

    public StorageKeyWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public StorageKeyWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // These defaults hold when attrs is null (the single-argument constructor) or reading
        // stops early: the texts stay as the layout defines them and the icon is not tinted.
        int textcolorId = 0;
        String data = null;
        String title = null;
        if (null != attrs) {
            TypedArray a = context.getTheme().obtainStyledAttributes(
                    attrs,
                    R.styleable.StorageKeyWidget,
                    0, 0);
            try {
                // The numbers are positions in the StorageKeyWidget styleable array, not attribute
                // ids, so reordering that array changes what each read returns.
                title = a.getString(2);
                data = a.getString(0);
                textcolorId = a.getResourceId(1, 0);
            } catch (Exception ignored) {
                // keep whatever attributes were read before the failure
            } finally {
                // Recycling in finally returns the TypedArray even when a read throws.
                a.recycle();
            }
        }

        // Passing this as parent with attach false lets the layout root take its layout params
        // from this FrameLayout; the view is attached explicitly at the end of init.
        View view = LayoutInflater.from(context).inflate(R.layout.widget_storage_key, this, false);
        titleText = (TextView)view.findViewById(R.id.txtTitle);
        dataText = (TextView)view.findViewById(R.id.txtData);
        this.imageView = (ImageView) view.findViewById(R.id.imgKey);
        if (null != data) {
            dataText.setText(data);
        }
        if (null != title) {
            titleText.setText(title);
        }
        // A resource id of 0 means the attribute was absent, so the icon keeps its own colors.
        if (textcolorId != 0) {
            imageView.setColorFilter(getResources().getColor(textcolorId));
        }
        addView(view);
    }

    public void setDataText(String dataTxt) {
        dataText.setText(dataTxt);
    }
    public void setTitleText(String titleTxt) {
        titleText.setText(titleTxt);
    }
}
