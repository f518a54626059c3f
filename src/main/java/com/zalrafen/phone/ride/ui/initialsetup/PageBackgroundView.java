/*
 * An image view for page backgrounds that scales its image with center crop and tags itself with
 * VIEW_TAG_ID, so it can be found by tag.
 */
package com.zalrafen.phone.ride.ui.initialsetup;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PageBackgroundView extends ImageView {

    public static final String VIEW_TAG_ID = "PageBackgroundViewTag";

    public PageBackgroundView(Context context) {
        super(context);
        init(context);
    }

    public PageBackgroundView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PageBackgroundView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Every constructor calls this, so each way of creating the view gets the same scale type and
     * tag.
     */
    public void init(Context context) {
        setScaleType(ScaleType.CENTER_CROP);
        setTag(VIEW_TAG_ID);
    }
}
