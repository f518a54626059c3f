/*
 * Builds a vertical LinearLayout holding either a main text or an icon, with an optional subtitle
 * line underneath, all configured from XML attributes. Every constructor calls init, which reads
 * the SubtitledText styleable, creates at most one of textView and imageView, and always creates
 * subtitleTextView and appends it last so it sits at the bottom. The public setters act on those
 * child views afterwards and do nothing for a child that init did not create.
 */
package com.zalrafen.phone.ride.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.utils.UIUtils;

public class SubtitledText extends LinearLayout
{
    /**
     * Values of the subtitleGravity attribute; init maps START and END to the matching Gravity
     * flags and treats CENTER, or any other number, as horizontally centered.
     */
    public static final int GRAVITY_START       = 0;
    public static final int GRAVITY_CENTER      = 1;
    public static final int GRAVITY_END         = 2;

    /**
     * Filled from XML attributes in init and read only there to style the child views; changing
     * them later does not restyle anything.
     */
    public int subtitleGravity;
    public int subtitleTextColor;
    public float subtitleTextSize;
    public float subtitlePadding;
    public float textSize;
    public int textColor;
    /**
     * Only one of imageView and textView is created and either may stay null; subtitleTextView is
     * created on every construction.
     */
    public ImageView imageView;
    public TextView textView;
    public TextView subtitleTextView;


    public SubtitledText(Context context)
    {
        super(context);
        // Construction from code passes no attributes, so no text or image child is created and
        // only a hidden subtitle exists.
        init(context, null);
    }

    public SubtitledText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs);
    }

    public SubtitledText(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context, attrs);
    }


    /* Public methods */

    public void setImageResourceId(int resourceId)
    {
        // Does nothing when the widget was inflated with a text attribute or without an image
        // attribute, since imageView then stays null.
        if (imageView == null) return;
        imageView.setImageResource(resourceId);
    }

    public void setSubtitleText(int resourceId)
    {
        if (subtitleTextView == null) return;
        // A resource id of 0 clears and hides the subtitle, so only the main view remains; any
        // other id also makes the subtitle visible again.
        if (resourceId == 0) {
            subtitleTextView.setText("");
            subtitleTextView.setVisibility(GONE);
        } else {
            subtitleTextView.setText(resourceId);
            subtitleTextView.setVisibility(VISIBLE);
        }
    }

    /**
     * Unlike the resource-id overload, this keeps the current visibility, so a subtitle hidden at
     * construction stays hidden after this call.
     */
    public void setSubtitleText(String text)
    {
        if (subtitleTextView == null) return;
        subtitleTextView.setText(text);
    }

    public void setText(int resourceId)
    {
        if (textView == null) return;
        // 0 is treated as "clear" instead of being looked up, since 0 is never a valid resource
        // id.
        if (resourceId == 0) {
            textView.setText("");
        } else {
            textView.setText(resourceId);
        }
    }

    public void setText(String text)
    {
        if (textView == null) return;
        textView.setText(text);
    }

    public void setTextColor(int color)
    {
        if (textView == null) return;
        textView.setTextColor(color);
    }


    /* Private methods */

    private void init(Context context, AttributeSet attrs)
    {
        /* Load attributes */
        String subtitleText = null, text = null;
        int imageResourceId = 0, typefaceStyle = Typeface.NORMAL;
        boolean subtitleAllCaps = true, allCaps = false;

        // Without attributes, the locals keep the defaults declared above and the fields keep Java
        // defaults, apart from the sizes replaced further down.
        if (attrs != null)
        {
            // Passing 0 for both the default style attribute and the default style resource means
            // no default style is applied; values come from the attribute set and theme.
            final TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(
                    attrs,
                    R.styleable.SubtitledText,
                    0, 0);
            // An exception while reading stops at that attribute and keeps whatever was read
            // before it; recycle in finally returns the TypedArray either way.
            try
            {
                text                = styledAttributes.getString(R.styleable.SubtitledText_text);
                subtitleText        = styledAttributes.getString(R.styleable.SubtitledText_subtitleText);
                imageResourceId     = styledAttributes.getResourceId(R.styleable.SubtitledText_imageResource, 0);
                textSize            = styledAttributes.getDimension(R.styleable.SubtitledText_textSize, 0);
                subtitleTextSize    = styledAttributes.getDimension(R.styleable.SubtitledText_subtitleTextSize, 0);
                textColor           = styledAttributes.getColor(R.styleable.SubtitledText_textColor, Color.BLACK);
                subtitleTextColor   = styledAttributes.getColor(R.styleable.SubtitledText_subtitleTextColor, Color.BLACK);
                subtitleAllCaps     = styledAttributes.getBoolean(R.styleable.SubtitledText_subtitleAllCaps, true);
                allCaps             = styledAttributes.getBoolean(R.styleable.SubtitledText_allCaps, false);
                // Interpreted with this class's GRAVITY_* constants and defaulting to centered.
                subtitleGravity     = styledAttributes.getInteger(R.styleable.SubtitledText_subtitleGravity, GRAVITY_CENTER);
                subtitlePadding     = styledAttributes.getDimension(R.styleable.SubtitledText_subtitlePadding, 0);
                // Used as the style argument of Typeface.create for the main text only; the
                // subtitle always uses the thin font in normal style.
                typefaceStyle       = styledAttributes.getInteger(R.styleable.SubtitledText_typefaceStyle, Typeface.NORMAL);
            }
            catch (Exception e) { }
            finally { styledAttributes.recycle(); }
        }

        /* Setup layout */
        setOrientation(LinearLayout.VERTICAL);

        /* Add subtitle */
        LayoutParams params;
        // Created here but added last, after the text or image, so the vertical orientation lays
        // it out below them.
        subtitleTextView = new TextView(context);
        subtitleTextView.setTypeface(Typeface.create(context.getResources().getString(R.string.app_font_thin), Typeface.NORMAL));

        // A size of 0 means not set. Like the attribute sizes, the default is in pixels, applied
        // as raw pixels below.
        if (textSize == 0) textSize = (int)getResources().getDimension(R.dimen.text_medium);
        if (subtitleTextSize == 0) subtitleTextSize = (int)getResources().getDimension(R.dimen.text_tiny);

        /* Add text */
        if (text != null) {
            // A non-null text wins over the image: when both attributes are set, only the text
            // view is built and imageResourceId is ignored.
            textView = new TextView(context);
            textView.setTypeface(Typeface.create(context.getResources().getString(R.string.app_font), typefaceStyle));
            params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // A 1 dp gap separates the main text from the subtitle; the icon gets 4 dp instead.
            params.bottomMargin = UIUtils.dpToPixels(context, 1);
            params.gravity = Gravity.CENTER;
            textView.setLayoutParams(params);
            // COMPLEX_UNIT_PX because textSize already holds pixels from getDimension; the default
            // sp unit would scale it a second time.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            textView.setTextColor(textColor);
            textView.setAllCaps(allCaps);
            textView.setText(text);
            addView(textView);
        }

        /* Add image */
        else if (imageResourceId != 0)
        {
            imageView = new ImageView(context);
            // The icon is a fixed 24 dp square, and FIT_XY stretches the drawable to fill it
            // whatever its aspect ratio.
            int size = UIUtils.dpToPixels(context, 24);
            params = new LayoutParams(size, size);
            params.bottomMargin = UIUtils.dpToPixels(context, 4);
            params.gravity = Gravity.CENTER;
            imageView.setLayoutParams(params);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setImageResource(imageResourceId);
            addView(imageView);
        }

        /* Add subtitle */
        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        // Example: subtitleGravity 2 becomes Gravity.END, while 1 or an unexpected value such as 7
        // stays CENTER_HORIZONTAL.
        int gravity = Gravity.CENTER_HORIZONTAL;
        if (subtitleGravity == GRAVITY_START) {
            gravity = Gravity.START;
        }
        if (subtitleGravity == GRAVITY_END) {
            gravity = Gravity.END;
        }
        params.gravity = gravity;
        // The same horizontal gravity places the view inside the layout and its text inside the
        // view; BOTTOM pins the text to the lower edge of the MATCH_PARENT-height view.
        subtitleTextView.setGravity(Gravity.BOTTOM | gravity);
        subtitleTextView.setLayoutParams(params);
        subtitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, subtitleTextSize);
        subtitleTextView.setAllCaps(subtitleAllCaps);
        subtitleTextView.setTextColor(subtitleTextColor);

        // A subtitle without text is GONE rather than INVISIBLE, so it takes no space.
        if (subtitleText != null) {
            subtitleTextView.setText(subtitleText);
            subtitleTextView.setVisibility(VISIBLE);
        } else {
            subtitleTextView.setVisibility(GONE);
        }
        addView(subtitleTextView);
    }
}
