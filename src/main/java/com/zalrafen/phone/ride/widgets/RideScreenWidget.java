/*
 * Builds a tile from stacked children on a FrameLayout: a BackgroundView painting a rounded,
 * bordered rectangle, a centered column with an image-and-title row above a details line, and an
 * empty label covering the whole tile. init reads the RideScreenWidget styleable by index, creates
 * the children and then applies image, title and details through the same setters callers use, so
 * those setters need init to have run. The visible, editable and selected flags together decide
 * the tile's alpha through getTargetAlpha, while setBackgroundVisible fades only the background
 * and updateEmptyLabel swaps the content for the empty label in edit mode.
 */
package com.zalrafen.phone.ride.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.utils.UIUtils;

public class RideScreenWidget extends FrameLayout {

    /**
     * True while the tile counts as shown; setVisibility and setVisible both write it and
     * getTargetAlpha reads it.
     */
    public boolean visible = true;

    /**
     * Paints a rounded rectangle filled with backgroundColor, then stroked with borderColor, both
     * inset by borderSize from each edge.
     */
    public static class BackgroundView extends View{

        public float borderSize;
        public float borderCornerRadius;
        public int backgroundColor;

        public int borderColor;
        public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        public BackgroundView(Context context) {
            super(context);
        }

        public BackgroundView(Context context, @Nullable AttributeSet attrs) {
            super(context, attrs);
        }

        public BackgroundView(Context context, @Nullable AttributeSet attrs,
                int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        private int getBorderColor() {
            return borderColor != 0 ? borderColor : 0;
        }

        private RectF getRect() {
            // Inset by borderSize on every side: a 100 x 40 px view with a 2 px border gives (2,
            // 2, 98, 38). The stroke is centered on this edge, so half its width lies between it
            // and the view's edge.
            return new RectF(borderSize, borderSize, getMeasuredWidth() - borderSize, getMeasuredHeight() - borderSize);
        }

        @Override
        public void onDraw(Canvas canvas) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(backgroundColor);
            paint.setStrokeWidth(0);
            // The float-coordinate drawRoundRect overload exists only from API 21; older versions
            // pass a RectF with the same bounds.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                canvas.drawRoundRect(
                        borderSize,
                        borderSize,
                        getMeasuredWidth() - borderSize,
                        getMeasuredHeight() - borderSize,
                        borderCornerRadius,
                        borderCornerRadius,
                        paint
                );
            } else {
                RectF bgRect = getRect();
                canvas.drawRoundRect(bgRect, borderCornerRadius, borderCornerRadius,paint);
            }

            // A border color of 0 is fully transparent, so this pass draws nothing visible when no
            // border is set.
            paint.setColor(this.getBorderColor());
            paint.setStrokeWidth(borderSize);
            paint.setStyle(Paint.Style.STROKE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                canvas.drawRoundRect(
                        borderSize,
                        borderSize,
                        getMeasuredWidth() - borderSize,
                        getMeasuredHeight() - borderSize,
                        borderCornerRadius,
                        borderCornerRadius,
                        paint
                );
            } else {
                RectF bgRect = getRect();
                canvas.drawRoundRect(bgRect, borderCornerRadius, borderCornerRadius, paint);
            }
        }
    }

    //region View Properties
    public ImageView imageView;
    public int imageResourceId;
    public String title;
    public String details;
    /**
     * Compared with START and END in init; any other value lays out as centered.
     */
    public int widgetGravity;
    public float imageHeight;
    public float imageWidth;
    public int detailsTextColor;
    public int titleTextColor;
    public int imageTintColor;
    public float titleTextSize;
    public float detailsTextSize;
    public BackgroundView backgroundView;

    // edit mode; an empty widget then shows the empty label instead of its content
    public boolean editable;
    // used in edit mode, if a widget is selected
    public boolean selected;
    /**
     * Gap in pixels used as the top margin above the details text.
     */
    public int detailsPadding;

    public Paint paint;
    //endregion

    //region Text Alignment
    public static final int BOLD_TEXT = 0;
    public static final int NORMAL_TEXT = 1;
    public static final int START = 0;
    public static final int END = 1;
    public static final int CENTER = 2;
    //endregion

    public static int dpToPixels(Context context, float dp) {
        // The cast truncates: 10 dp at density 2.625 is 26.25 and becomes 26 px.
        Resources r = context.getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    public static int spToPixels(Context context, float sp) {
        Resources r = context.getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, r.getDisplayMetrics());
    }

    public TextView emptyLabel;
    public TextView titleTextView;
    public TextView detailsTextView;

    /**
     * Created on the first call; the same instance is returned afterwards.
     */
    public Paint getPaint() {
        if (paint == null) {
            paint =  new Paint(Paint.ANTI_ALIAS_FLAG);
        }

        return paint;
    }

    @Override
    public void setBackgroundColor(int color) {
        // Colors the BackgroundView rather than the frame's own background, so the rounded shape
        // and border are kept; backgroundView must already exist.
        backgroundView.backgroundColor = color;
        backgroundView.invalidate();
    }

    /**
     * Sets the visibility of background. Note there's a difference between view.setVisibility and this:
     * view.setVisibility should be used if we want to change the layout/dimensions of the view as `View.GONE` does not reserve space in the layout
     * this method however is used to change the background alpha of the view and animate that
     *
     * What we ultimately do here is alpha-fade the backgroundView in/out
     * @param visible whether the background is shown; an animated hide fades it to .3 before making it invisible
     * @param animated whether the change is animated
     */
    public void setBackgroundVisible(boolean visible, boolean animated) {
        // Visibility and alpha of backgroundView are the state checked here. An animated hide first fades to
        // .3, then goes INVISIBLE at the end, and the next show resets alpha to 0 before fading
        // in.
        if (!visible && backgroundView.getVisibility() == View.INVISIBLE) {
            // we don't need to hide it...
            return;
        }

        // Alpha is checked too, so a background left part-way through a fade, or at .3, is still
        // brought back fully.
        if (visible && backgroundView.getVisibility() == View.VISIBLE && backgroundView.getAlpha() == 1) {
            // we don't need to show it...
            return;
        }

        // Resetting alpha to 1 keeps a later show from inheriting the 0 or .3 left by a fade.
        if (!animated) {
            backgroundView.setAlpha(1);
            backgroundView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        } else if (visible) {
            backgroundView.setVisibility(View.VISIBLE);
            backgroundView.setAlpha(0);
            // Starting from 0 makes the fade-in visible; the null listener gives it no end action,
            // unlike the hide branch below.
            UIUtils.animate(backgroundView).setListener(null).alpha(1)
                    .setDuration(UIUtils.ANIMATION_DURATION);
        } else {
            UIUtils.animate(backgroundView).alpha(.3f).setDuration(UIUtils.ANIMATION_DURATION)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            backgroundView.setVisibility(View.INVISIBLE);
                        }
                    });
        }
    }

    public void setBorderColor(int color) {
        backgroundView.borderColor = color;
        backgroundView.invalidate();
    }

    /**
     * Sets the details text
     */
    public void setDetailsText(String text) {
        // Only null hides the details, with GONE so the line takes no space; an empty string keeps
        // it visible with no text.
        details = text;
        if (details != null)
        {
            detailsTextView.setVisibility(View.VISIBLE);
            detailsTextView.setText(details);
        } else
        {
            detailsTextView.setVisibility(View.GONE);
        }
    }

    public void setEditable(boolean value) {
        // setVisibility(VISIBLE) also sets visible to true. In edit mode the background then fades
        // in, otherwise out, and the empty label is refreshed with animation for the new edit
        // state.
        setVisibility(View.VISIBLE);
        editable = value;
        setBackgroundVisible(editable, true);
        updateEmptyLabel(true);
    }

    /**
     * Sets the resource ID for the image
     * @param id the new id
     */
    public void setImageResourceId(int id) {
        // An id of 0 means no image: the view is GONE and its drawable cleared.
        imageResourceId = id;
        if (imageResourceId != 0)
        {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageResource(id);
        }
        else
        {
            imageView.setVisibility(View.GONE);
            imageView.setImageResource(0);
        }
    }

    public void setSelected(boolean value, boolean shouldDisplay, boolean animated)
    {
        selected = value;
        int selectedColor = getContext().getResources().getColor(R.color.screensHeaderColorDragging);
        // if we are not supposed to display selected widgets, we need to make sure to display them as normal
        // when selection goes off
        int color = selected && shouldDisplay ? selectedColor : 0;
        // Color 0 is transparent, so the highlight border disappears as soon as either selected or
        // shouldDisplay is false.
        setBorderColor(color);
        // Reapplies the current visibility because the target alpha depends on selected: a
        // visible, editable tile goes from 1 when selected to .5 when not.
        setVisible(visible, animated);
    }

    /**
     * Sets the title text
     * @param text new title
     */
    public void setTitleText(String text) {
        title = text;
        // Unlike details, an empty title counts as absent, and it is hidden with INVISIBLE so it
        // keeps its place in the row beside the image.
        if (title != null && !title.isEmpty()) {
            titleTextView.setVisibility(View.VISIBLE);
            titleTextView.setText(title);
        } else {
            titleTextView.setVisibility(View.INVISIBLE);
            titleTextView.setText("");
        }
    }

    private void setDetailsTextResourceId(int resId) {
        if (resId == 0) {
            setDetailsText(null);
        } else {
            setDetailsText(getContext().getResources().getString(resId));
        }
    }

    private void setTitleTextResourceId(int resId) {
        if (resId == 0) {
            setTitleText(null);
        } else {
            setTitleText(getContext().getString(resId));
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // Keeps visible in step with every visibility change, including the one made at the end of
        // a hiding fade; INVISIBLE and GONE both count as hidden.
        super.setVisibility(visibility);
        visible = visibility == View.VISIBLE;
    }

    // region - Visibility
    // Fully opaque when shown and selected or not editable, half transparent when shown in edit mode unselected, transparent when hidden
    private float getTargetAlpha() {
        return visible && (selected || !editable) ? 1 : visible ? .5f : 0;
    }

    /**
     * Sets this view's visibility
     * @param visible if the view is visible
     * @param animated if animated is set to true, the view's `alpha` is animated to the target value to reflect the state
     */
    public void setVisible(boolean visible, boolean animated) {
        // Set first because getTargetAlpha reads the field.
        this.visible = visible;
        final float alpha = getTargetAlpha();

        if (animated) {
            UIUtils.animate(this).alpha(alpha).setDuration(UIUtils.ANIMATION_DURATION)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // This tests the visible argument captured from the call, not the
                            // field, so only a call that hid the tile makes it INVISIBLE once its
                            // fade to 0 ends.
                            if (!visible) {
                                // downgrade the visibility at the end of animation (if visible == false)
                                RideScreenWidget.this.setVisibility(View.INVISIBLE);
                            }
                        }
                    });
            // A tile being shown is made VISIBLE at once so its fade-in can be seen; a hiding tile
            // stays VISIBLE until the fade ends.
            if (visible) {
                setVisibility(View.VISIBLE);
            }
        } else {
            // Without animation, alpha and visibility change together; setVisibility writes the
            // same value back into visible.
            setAlpha(alpha);
            setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }
    //endregion
    //region Construction/Initialization
    private void init(Context context, AttributeSet attrs)
    {
        // Created first because the attribute block writes its colors, corner radius and border
        // size directly.
        backgroundView = new BackgroundView(context);

        String title = null;
        int titleTextResourceId = 0;

        String details = null;
        int detailsTextResourceId = 0;

        boolean isTextBold = false;

        // With no attributes every field keeps its Java default: image size, text sizes and colors
        // are 0, gravity is START and the details are not bold.
        if (attrs != null) {
            TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.RideScreenWidget, 0, 0);

            try {
                // Attributes are read by their index in the styleable. Missing ones fall back to a
                // 24 dp square image, 16 sp text, a 10 dp corner radius, a 1 dp border,
                // transparent background and border, and black text and tint.
                widgetGravity = typedArray.getInteger(15, 0);
                imageHeight = typedArray.getDimension(7, dpToPixels(context, 24));
                imageWidth = typedArray.getDimension(9, dpToPixels(context, 24));
                titleTextSize = typedArray.getDimension(11, spToPixels(context, 16));
                detailsTextSize = typedArray.getDimension(4, spToPixels(context, 16));

                backgroundView.backgroundColor = typedArray.getColor(12, 0);
                backgroundView.borderCornerRadius = typedArray.getDimension(1, dpToPixels(context, 10));
                backgroundView.borderSize = typedArray.getDimension(13, dpToPixels(context, 1));
                backgroundView.borderColor = typedArray.getColor(0, 0);

                imageTintColor = typedArray.getColor(8, Color.BLACK);
                detailsTextColor = typedArray.getColor(14, Color.BLACK);
                titleTextColor = typedArray.getColor(17, Color.BLACK);
                detailsPadding = (int)typedArray.getDimension(2, 0);

                titleTextResourceId = typedArray.getResourceId(10, 0);
                detailsTextResourceId = typedArray.getResourceId(3, 0);
                imageResourceId = typedArray.getResourceId(6, 0);

                // Bold when attribute 5 equals BOLD_TEXT, which is also its default, so a widget
                // with attributes but no value here gets bold details.
                isTextBold = (typedArray.getInt(5, 0) == BOLD_TEXT);

            } finally {
                typedArray.recycle();
            }

            // Resource ids become strings here; 0 means no text.
            if (titleTextResourceId != 0) {
                title = context.getResources().getString(titleTextResourceId);
            }

            if (detailsTextResourceId != 0) {
                details = context.getResources().getString(detailsTextResourceId);
            }
        }

        // Stored before the views exist; setTitleText and setDetailsText below assign them again.
        this.title = title;
        this.details = details;



        LayoutParams backgroundParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        backgroundView.setLayoutParams(backgroundParams);
        // Added first so the FrameLayout draws it beneath the content and the empty label.
        addView(backgroundView);

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        LayoutParams linearLayoutParameters = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The content column spans the width and is centered vertically in the tile.
        linearLayoutParameters.gravity = Gravity.CENTER;

        linearLayout.setLayoutParams(linearLayoutParameters);

        LinearLayout topLinearLayout = new LinearLayout(context);
        topLinearLayout.setOrientation(LinearLayout.HORIZONTAL);

        titleTextView = new TextView(context);
        detailsTextView = new TextView(context);
        imageView = new ImageView(context);

        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
        detailsTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, detailsTextSize);

        LinearLayout.LayoutParams topLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams detailsParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams((int)imageWidth, (int)imageHeight);
        // Image size comes from the attributes, truncated to whole pixels, with 4 dp on either
        // side to separate it from the title.
        imageParams.setMargins(UIUtils.dpToPixels(context,4), 0, UIUtils.dpToPixels(context,4), 0);

        //region Text Font
        final Typeface bold = Typeface.createFromAsset(getContext().getAssets(), "fonts/AvenirNextLTPro-Bold.otf");
        // The title always uses the bold face; the details use bold or regular according to
        // isTextBold.
        titleTextView.setTypeface(bold);
        if (isTextBold) {
            detailsTextView.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/AvenirNextLTPro-Bold.otf"));
        } else {
            detailsTextView.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/AvenirNextLTPro-Regular.otf"));
        }
        //endregion

        if (widgetGravity == END) {
            // END puts the title before the image and aligns row and details to the end; any other
            // value puts the image first, with START aligning to the start and everything else,
            // for example 2 or 7, centering.
            topLinearLayout.addView(titleTextView);
            topLinearLayout.addView(imageView);
            detailsTextView.setGravity(Gravity.END);
            topLayoutParams.gravity = Gravity.END;
            detailsParams.gravity = Gravity.END;

        } else {
            topLinearLayout.addView(imageView);
            topLinearLayout.addView(titleTextView);
            if (widgetGravity == START)
            {
                detailsTextView.setGravity(Gravity.START);
                topLayoutParams.gravity = Gravity.START;
                detailsParams.gravity = Gravity.START;

            } else // center
            {
                detailsTextView.setGravity(Gravity.CENTER);
                topLayoutParams.gravity = Gravity.CENTER;
                detailsParams.gravity = Gravity.CENTER;
            }

        }
        // Vertically centers image and title against each other inside the row.
        topLinearLayout.setGravity(Gravity.CENTER_VERTICAL);
        titleParams.gravity = Gravity.CENTER;
        // Padding given to the tile moves onto the content column and is cleared on the frame, so
        // the MATCH_PARENT background and empty label still reach the edges while the content is
        // inset.
        linearLayout.setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
        setPadding(0,0,0,0);

        // detailsPadding becomes the gap between the row and the details line.
        detailsParams.topMargin = detailsPadding;

        topLinearLayout.setLayoutParams(topLayoutParams);
        titleTextView.setLayoutParams(titleParams);
        detailsTextView.setLayoutParams(detailsParams);

        imageView.setLayoutParams(imageParams);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        //Set title and details text color
        titleTextView.setTextColor(titleTextColor);
        detailsTextView.setTextColor(detailsTextColor);

        // Set image view tint color
        imageView.setColorFilter(new PorterDuffColorFilter(imageTintColor, PorterDuff.Mode.SRC_IN));

        // Set image resource
        setImageResourceId(imageResourceId);

        // Set title text
        setTitleText(title);

        // Set details text
        setDetailsText(details);

        // The details line sits beneath the image-and-title row.
        linearLayout.addView(topLinearLayout);
        linearLayout.addView(detailsTextView);

        addView(linearLayout);

        // Added last and sized to the whole tile, so it draws over everything when shown.
        emptyLabel = new TextView(context);
        emptyLabel.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/AvenirNextLTPro-Regular.otf"));

        LayoutParams emptyLabelParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        emptyLabel.setLayoutParams(emptyLabelParams);
        emptyLabel.setTextColor(context.getResources().getColor(R.color.phoneGrayedOutTextColor));
        emptyLabel.setText(R.string.empty);
        emptyLabel.setGravity(Gravity.CENTER);
        addView(emptyLabel);

        // editable is still false here, so the tile is not empty; the new label starts VISIBLE,
        // which sends this call down the path that hides it at once and makes the title visible
        // with alpha 1.
        updateEmptyLabel(false);
    }

    //endregion

    public RideScreenWidget(Context context) {
        super(context);
        init(context, null);

    }

    public RideScreenWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public RideScreenWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void updateBackgroundViewSize()
    {


    }

    // update label IF EMPTY
    /**
     * Updates a label that just appears in edit mode when this is an empty placeholder.
     * The label will appear over the entire widget.
     */
    public void updateEmptyLabel() {
        updateEmptyLabel(false);
    }
    public void updateEmptyLabel(boolean animated) {
        if (emptyLabel == null) {
            // not initialized yet
            return;
        }

        // Empty only in edit mode, with no image and with title and details both passing
        // UIUtils.isNullOrEmptyString.
        boolean isEmpty = editable && UIUtils.isNullOrEmptyString(title) && UIUtils.isNullOrEmptyString(details) && imageResourceId == 0;
        if (isEmpty) {
            // The label fades in only from INVISIBLE, so repeated calls do not restart its fade.
            if (emptyLabel.getVisibility() == View.INVISIBLE) {
                emptyLabel.setVisibility(View.VISIBLE);
                if (animated) {
                    emptyLabel.setAlpha(0);
                    UIUtils.animate(emptyLabel).alpha(1).setDuration(UIUtils.ANIMATION_DURATION)
                            .setListener(null);
                } else {
                    emptyLabel.setAlpha(1);
                }
            }

            // The content fades out on every call; the listener on the title's fade hides all
            // three views once it ends.
            if (animated) {
                UIUtils.animate(imageView).alpha(0).setDuration(UIUtils.ANIMATION_DURATION);
                UIUtils.animate(detailsTextView).alpha(0).setDuration(UIUtils.ANIMATION_DURATION);
                UIUtils.animate(titleTextView).alpha(0).setDuration(UIUtils.ANIMATION_DURATION)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                titleTextView.setVisibility(View.INVISIBLE);
                                imageView.setVisibility(View.INVISIBLE);
                                detailsTextView.setVisibility(View.INVISIBLE);
                            }
                        });
            } else {
                titleTextView.setVisibility(View.INVISIBLE);
                imageView.setVisibility(View.INVISIBLE);
                detailsTextView.setVisibility(View.INVISIBLE);
            }

        } else {

            // Content is restored only while the label is still VISIBLE, which includes while it
            // is fading out; otherwise nothing changes.
            if (emptyLabel.getVisibility() == View.VISIBLE) {
                if (animated) {
                    // Visibilities are restored before the fade so the fade-in can be seen; the
                    // title is made visible even with no text, while an image or details without
                    // content are GONE.
                    titleTextView.setVisibility(View.VISIBLE);
                    imageView.setVisibility(imageResourceId != 0 ? View.VISIBLE : View.GONE);
                    detailsTextView.setVisibility(details != null ? View.VISIBLE : View.GONE);

                    UIUtils.animate(imageView).alpha(1).setDuration(UIUtils.ANIMATION_DURATION);
                    UIUtils.animate(detailsTextView).alpha(1).setDuration(UIUtils.ANIMATION_DURATION);
                    // The null listener gives the title's fade-in no end action, so it does not
                    // hide the content the way the empty branch's listener does.
                    UIUtils.animate(titleTextView).alpha(1).setDuration(UIUtils.ANIMATION_DURATION)
                            .setListener(null);
                    UIUtils.animate(emptyLabel).alpha(0).setDuration(UIUtils.ANIMATION_DURATION)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    emptyLabel.setVisibility(View.INVISIBLE);
                                }
                            });
                } else {
                    // make sure empty label is invisible & not updating
                    emptyLabel.setAlpha(0);
                    emptyLabel.setVisibility(View.INVISIBLE);

                    // make sure other elements are visible where they have content
                    titleTextView.setVisibility(View.VISIBLE);
                    imageView.setVisibility(imageResourceId != 0 ? View.VISIBLE : View.GONE);
                    detailsTextView.setVisibility(details != null ? View.VISIBLE : View.GONE);
                    // Alphas go back to 1 because the empty branch may have faded them to 0.
                    detailsTextView.setAlpha(1);
                    imageView.setAlpha(1f);
                    titleTextView.setAlpha(1);
                }
            }
        }
    }
}
