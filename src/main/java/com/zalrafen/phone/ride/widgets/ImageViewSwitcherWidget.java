/*
 * Cross-fades between two children of a frame layout by a fraction k. The child with the higher
 * index is drawn on top and gets alpha k, while the lower one stays visible behind it. Once the
 * top child is fully opaque, every other child is hidden and reset to alpha 1.
 */
package com.zalrafen.phone.ride.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class ImageViewSwitcherWidget extends FrameLayout {

    public ImageViewSwitcherWidget(Context context){
        super( context );
    }
    public ImageViewSwitcherWidget(Context context, AttributeSet attrs){
        super( context, attrs );
    }
    public ImageViewSwitcherWidget(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }

    public void setForegroundChild( int index1, int index2, float k )
    {
        // If index2 is outside the child range, the method returns without changing anything.
        if( index2 >= getChildCount() || index2 < 0 ) return;

        int foregroundIndex = Math.max(index1,index2);

        // k is progress from index1 toward index2, so when moving to a lower index the top view's
        // alpha is inverted; index1 3, index2 2, k 0.25 gives child 3 an alpha of 0.75.
        if( index1 > index2 ){
            k = 1 - k;
        }

        View backgroundView = this.getChildAt( Math.min(index1,index2) );
        backgroundView.setVisibility( VISIBLE );

        View foregroundView = this.getChildAt( foregroundIndex );
        foregroundView.setVisibility(VISIBLE);
        
        foregroundView.setAlpha( k );

        // Hidden children get alpha 1 back, so a later fade starts from a clean state.
        if( k >= 1 )
        {
            int n = this.getChildCount();
            for( int i = 0; i < n; i++ )
            {
                View childView = this.getChildAt( i );
                if( childView == foregroundView ) continue;

                childView.setVisibility( GONE );
                childView.setAlpha( 1 );
            }
        }
    }
}
