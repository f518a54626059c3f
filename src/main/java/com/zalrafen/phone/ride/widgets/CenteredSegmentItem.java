/*
 * TextView that pads itself 16dp on the left and right and 12dp on the top and bottom, rounding dp
 * times density to the nearest pixel; at density 1.5 that gives 24px and 18px.
 */
package com.zalrafen.phone.ride.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class CenteredSegmentItem extends TextView {

    public CenteredSegmentItem(Context context) {
        super(context);
        init(context);
    }

    public CenteredSegmentItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CenteredSegmentItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init (Context context)
    {
        float density = context.getResources().getDisplayMetrics().density;

        int paddingDp = 16;
        int paddingPx = (int)(paddingDp * density + 0.5f);
        int paddingDp2 = 12;
        int paddingPx2 = (int)(paddingDp2 * density + 0.5f);
        this.setPadding(paddingPx, paddingPx2, paddingPx, paddingPx2);
    }
}
