/*
 * Implements a speed-dial style options button: a ViewGroup that stacks one large anchor button
 * above several mini buttons, each paired with a text label, and animates them between a collapsed
 * pile behind the anchor and an expanded column. setItems builds the holders. onLayout places them
 * from the location flags and records each holder's collapsed translation, and expand and collapse
 * animate toward or back to those translations while a translucent background view fades in or
 * out. Taps on a holder go through selectOrExpand, which either expands the group or selects the
 * holder; a selection collapses first, then copies the chosen Item onto the anchor and notifies
 * the ItemSelectedListener. ActionButton renders each circle and icon into a cached bitmap, and
 * BorderedTextView paints a rounded, shadowed pill behind each label.
 */
package com.zalrafen.phone.ride.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrafen.phone.ride.R;

import java.util.ArrayList;
import java.util.List;

/**
 * This ViewGroup will contain a list of Items that are shown as Material Design Floating Action Buttons.
 *
 * Once one button starts the expand animation, the group will take into account the location.
 *
 */
public class OptionsFloatingActionButton<T> extends ViewGroup
{
    //region [Static Values]
    // === STATIC VALUES ===
    /** delay between the animations of consecutive buttons */
    public static final int ANIMATION_DELAY = 20;
    /** what should be the duration of each button's animation */
    public static final int ANIMATION_DURATION = 350;

    /**
     * Bit flags combined with | into buttonLocation. onLayout tests TOP to choose the anchor's
     * edge, BOTTOM to choose the stacking direction and START to choose the side; the attribute
     * default is START | TOP.
     */
    public static final int TOP = 1 << 0;
    public static final int BOTTOM = 1 << 1;
    public static final int START = 1 << 2;
    public static final int END = 1 << 3;

    //endregion

    public int buttonLocation;

    /**
     * Flips at the end of expand and collapse, not when their animations finish, so a second call
     * made mid-animation is already filtered out by it.
     */
    public boolean expanded;

    /**
     * Index 0 is the anchor holder built by setItems; later indices hold one entry per Item in the
     * order given. Null until setItems runs.
     */
    public List<ItemHolder<T>> itemsList;

    /**
     * Copies of the view's padding, taken in init before the real padding is zeroed. onLayout
     * applies them by hand, so padding set after construction does not reach the layout.
     */
    public int innerPaddingBottom;
    public int innerPaddingLeft;
    public int innerPaddingTop;
    public int innerPaddingRight;

    public int buttonsColor;
    public int drawableTintColor;
    public int backgroundColor;
    public int textColor;
    public int mainActionDrawable;

    /**
     * Scale of the anchor button while collapsed; expand restores it to 1. The attribute default
     * is 0.8.
     */
    public float collapsedScale;
    /**
     * Fraction by which unselected mini buttons are darkened through manipulateColor; the default
     * 0.15 multiplies each channel by 0.85.
     */
    public float buttonsDarkerRatio;

    /**
     * When false, no single holder is marked as chosen: every mini button counts as selected for
     * coloring, and the anchor draws a plus sign instead of its image.
     */
    public boolean selectionEnabled;
    public View backgroundView;

    public ItemSelectedListener<T> itemSelectedListener;
    /**
     * The holder whose Item was last chosen. setItems sets it to the first list holder, and select
     * updates it before the collapse animation runs.
     */
    public ItemHolder<T> selectedHolder;

    public OptionsFloatingActionButton(Context context)
    {
        super(context);
        init(context, null);
    }

    public OptionsFloatingActionButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs);
    }

    public OptionsFloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Converts dp to pixels with the display density and truncates toward zero; for example 3dp at
     * density 2.75 is 8.25 and gives 8.
     */
    @SuppressWarnings("SameParameterValue")
    public static int dpToPixels(Context context, float dp)
    {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Scales red, green and blue by factor, rounding each and capping it at 255, while alpha is
     * kept. A channel of 200 with factor 0.85 becomes 170, so factors below 1 darken and factors
     * above 1 lighten.
     */
    public static int manipulateColor(int color, float factor)
    {
        int a = Color.alpha(color);
        int r = Math.round(Color.red(color) * factor);
        int g = Math.round(Color.green(color) * factor);
        int b = Math.round(Color.blue(color) * factor);
        return Color.argb(a, Math.min(r,255), Math.min(g,255), Math.min(b,255));
    }

    /**
     * Returns the view's animator with withLayer on API 16 and up, which renders the view into a
     * hardware layer for the length of the animation; callers chain properties onto the result.
     */
    public static ViewPropertyAnimator animate(View view)
    {
        ViewPropertyAnimator animate = view.animate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            animate.withLayer();
        }
        return animate;
    }

    /**
     * Reads the styled attributes with their defaults and moves the padding into the inner fields.
     * It then adds the full-size background view as the first child, so that view lies below every
     * item layout added later.
     */
    private void init(Context context, AttributeSet attrs)
    {
        //Load attributes
        if (attrs != null)
        {
            TypedArray a = context.getTheme()
                    .obtainStyledAttributes(attrs, R.styleable.OptionsFloatingActionButton, 0, 0);

            try
            {
                buttonsColor = a.getColor(R.styleable.OptionsFloatingActionButton_buttonsTintColor,
                                          Color.DKGRAY);
                buttonLocation = a.getInt(R.styleable.OptionsFloatingActionButton_location,
                        START | TOP);

                expanded = a.getBoolean(R.styleable.OptionsFloatingActionButton_initialExpansion,
                                        false);

                backgroundColor = a.getColor(R.styleable.OptionsFloatingActionButton_backgroundColor,
                        Color.parseColor("#77000000"));

                drawableTintColor = a.getColor(R.styleable.OptionsFloatingActionButton_drawableTintColor,
                        Color.parseColor("#ffffff"));

                textColor = a.getColor(R.styleable.OptionsFloatingActionButton_textColor,
                        Color.parseColor("#000000"));

                mainActionDrawable  = a.getResourceId(R.styleable.OptionsFloatingActionButton_mainActionDrawable, 0);

                collapsedScale = a.getFloat(R.styleable.OptionsFloatingActionButton_collapsedScale, 0.8f);

                selectionEnabled = a.getBoolean(R.styleable.OptionsFloatingActionButton_selectionEnabled, true);

                buttonsDarkerRatio = a.getFloat(R.styleable.OptionsFloatingActionButton_buttonsDarkerRatio, 0.15f);
            }
            finally
            {
                // Recycled in finally so the TypedArray is released even if reading an attribute
                // throws.
                a.recycle();
            }
        }

        // Clipping is turned off so scaled, overshooting or shadowed children and the widened
        // background are not cut off at the edges.
        setClipChildren(false);
        setClipToPadding(false);

        innerPaddingTop = getPaddingTop();
        innerPaddingBottom = getPaddingBottom();
        innerPaddingLeft = getPaddingLeft();
        innerPaddingRight = getPaddingRight();

        // Padding is zeroed once copied, so only onLayout's manual use of the inner fields offsets
        // the items.
        setPadding(0, 0, 0, 0);

        backgroundView = new View(context);
        backgroundView.setBackgroundColor(backgroundColor);
        backgroundView.setAlpha(expanded ? 1 : 0);
        // Tapping the dimmed background selects the anchor holder. That collapses the group
        // without changing the selection. The listener reads itemsList, which setItems fills.
        backgroundView.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                select(itemsList.get(0));
            }
        });
        backgroundView.setClickable(expanded);
        addView(backgroundView);

        // In the layout editor, four placeholder items are set so the preview has something to
        // show.
        if (isInEditMode())
        {
            List<Item<T>> list = new ArrayList<>();
            list.add(new Item<>("Testing 1"));
            list.add(new Item<>("Testing 2"));
            list.add(new Item<>("Testing 3"));
            list.add(new Item<>("Testing 4"));
            setItems(list);
        }
    }

    /**
     * set the items list of the button, will remove all previous
     * items and replace them if the group already contained items before the call
     *
     * @param items a list of Items to be set in the button
     */
    public void setItems(List<Item<T>> items)
    {
        // The background view is re-added first after clearing, which keeps it behind the item
        // layouts. The selection is reset so the loop below can pick the first list holder.
        removeAllViews();
        addView(backgroundView);
        selectedHolder = null;

        if (itemsList == null)
        {
            itemsList = new ArrayList<>();
        }
        else
        {
            itemsList.clear();
        }

        // add first item (anchor item)
        ItemHolder<T> first = new ItemHolder<T>(getContext(), buttonLocation, selectedHolder != null ? selectedHolder.item : items.get(0), 0, mainActionDrawable);
        // The anchor shows items.get(0) with mainActionDrawable, so items must hold at least one
        // entry. Because selectedHolder was just reset, the first item is the one used.
        addView(first.linearLayout);
        if (!isInEditMode())
        {
            first.actionButton.setDrawableTintColor(drawableTintColor);
        }
        // These flags are set before setBackgroundTintColor below, because its bitmap rebuild
        // reads them to choose between the plus icon and the image.
        first.actionButton.selectionEnabled = selectionEnabled;
        first.actionButton.anchorItem = true;
        first.textLabel.selected = true;
        first.textLabel.setClickable(expanded);
        first.textLabel.setAlpha(expanded ? 1 : 0);
        first.textLabel.setTextColor(textColor);
        first.actionButton.setScaleX(expanded ? 1 : collapsedScale);
        first.actionButton.setScaleY(expanded ? 1 : collapsedScale);
        first.actionButton.setBackgroundTintColor(buttonsColor);
        first.group = this;

        itemsList.add(first);

        // add the other items
        for (Item<T> item : items)
        {
            ItemHolder<T> itemHolder = new ItemHolder<T>(getContext(), buttonLocation, item, ActionButton.SIZE_MINI, 0);
            // The first list holder created becomes the initial selection, and
            // updateButtonBackgroundColorForItem then draws it as selected.
            if (selectedHolder == null)
            {
                selectedHolder = itemHolder;
            }
            if (!isInEditMode())
            {
                itemHolder.actionButton.setDrawableTintColor(drawableTintColor);
            }
            itemHolder.textLabel.setTextColor(textColor);
            updateButtonBackgroundColorForItem(itemHolder);
            itemHolder.group = this;
            itemsList.add(itemHolder);
            addView(itemHolder.linearLayout);
        }

        // The anchor layout is raised above the list layouts so that, while collapsed, it covers
        // them where they pile up behind it.
        itemsList.get(0).linearLayout.bringToFront();
        requestLayout();
    }

    /**
     * Copies an Item onto the anchor, keeping mainActionDrawable as its icon; it only sets the
     * item and runs no animation itself.
     */
    private void animateSetItem(final ItemHolder<T> holder, final Item<T> item)
    {
        holder.setItem(item, mainActionDrawable);
    }

    /**
     * When collapsed with exactly one list item and a listener attached, that item is reported at
     * once and the group never expands. Any other collapsed tap expands the group, and an expanded
     * tap selects the tapped holder, the anchor included.
     */
    private void selectOrExpand(final ItemHolder<T> holder)
    {
        if (!expanded)
        {
            if (itemsList.size() == 2 && itemSelectedListener != null)
            {
                animate(holder.actionButton).scaleX(collapsedScale).scaleY(collapsedScale);
                itemSelectedListener.itemSelected(itemsList.get(1).item);
            }
            else
            {
                expand();
            }
        }
        else
        {
            select(holder);
        }
    }

    /**
     * Records the choice at once, then collapses; when the callback fires, it copies the chosen
     * Item onto the anchor, reports it and recolors every holder. Choosing the anchor itself only
     * collapses the group.
     */
    private void select(final ItemHolder<T> holder)
    {
        if (itemsList == null || itemsList.isEmpty())
        {
            return;
        }
        final boolean firstHolder = holder.equals(itemsList.get(0));
        // indicate selected
        if (!firstHolder) selectedHolder = holder;

        final Callback callback = new Callback()
        {
            @Override
            public void succeed()
            {
                // if the selected is the anchor, do nothing
                if (firstHolder) return;

                Item<T> selectedItem = holder.item;
                ItemHolder<T> anchorItem = itemsList.get(0);
                animateSetItem(anchorItem, selectedItem);
                if (itemSelectedListener != null)
                {
                    itemSelectedListener.itemSelected(holder.item);
                }
                for (ItemHolder<T> itemHolder : itemsList)
                {
                    updateButtonBackgroundColorForItem(itemHolder);
                }
            }
        };
        // If the group is already collapsed there is no animation to wait for, so the callback
        // runs at once.
        if (expanded) collapse(callback);
        else callback.succeed();
    }

    /**
     * Item defines no equals, so matching is by reference. The anchor shares the Item object of
     * the holder last copied onto it, so both may match. Selecting the anchor first only
     * collapses, and the list holder is then selected with no animation left to wait for.
     */
    public void setSelectedItem(Item<T> selectedItem)
    {
        for (ItemHolder<T> holder : itemsList)
        {
            if (holder.item.equals(selectedItem))
            {
                select(holder);
            }
        }
    }

    /**
     * Call only after setItems, which is what first sets selectedHolder.
     */
    public Item getSelectedItem()
    {
        return selectedHolder.item;
    }

    /**
     * Compares each holder's data with equals and skips items whose data is null; as in
     * setSelectedItem, both the anchor and a list holder may match.
     */
    public void setSelectedData(T selectedItem)
    {
        for (ItemHolder<T> holder : itemsList)
        {
            if (holder.item.data != null && holder.item.data.equals(selectedItem))
            {
                select(holder);
            }
        }
    }

    /**
     * set the required color for the buttons in the group
     *
     * @param color the color to be set
     */
    public void setButtonsTintColor(int color)
    {
        // Each holder is recolored, which rebuilds its button bitmap; the anchor keeps the
        // undarkened color.
        buttonsColor = color;

        if (itemsList != null && !itemsList.isEmpty())
        {
            for (ItemHolder<T> itemHolder : itemsList)
            {
                updateButtonBackgroundColorForItem(itemHolder);
            }
        }
    }

    public void setDrawableTintColor(int color)
    {
        drawableTintColor = color;

        if (itemsList != null && !itemsList.isEmpty())
        {
            for (ItemHolder<T> itemHolder : itemsList)
            {
                itemHolder.actionButton.setDrawableTintColor(color);
            }
        }
    }

    /**
     * With selection on, only selectedHolder counts as selected; with it off, every list holder
     * does and the anchor never does. Buttons that are neither selected nor the anchor get the
     * darkened color. A selected label with selection on takes the button color as its text color.
     */
    private void updateButtonBackgroundColorForItem(ItemHolder<T> itemHolder)
    {
        final boolean anchorItem = itemHolder.equals(itemsList.get(0));
        final boolean selected = (selectionEnabled && itemHolder.equals(selectedHolder))
                || (!selectionEnabled && !anchorItem);
        int buttonColor = !selected && !anchorItem
                ? manipulateColor(buttonsColor, 1f - buttonsDarkerRatio)
                : buttonsColor;
        int color = textColor;
        itemHolder.textLabel.selected = selected;
        if (selected && selectionEnabled)
        {
            color = buttonsColor;
        }
        itemHolder.actionButton.setBackgroundTintColor(buttonColor);
        itemHolder.textLabel.setTextColor(color);
        // The View selected state follows selectedHolder alone, whatever selectionEnabled is.
        itemHolder.actionButton.setSelected(itemHolder.equals(selectedHolder));
    }

    public void expand()
    {
        expand(null);
    }

    public void collapse()
    {
        collapse(null);
    }

    /**
     * show the list of buttons if not already shown
     */
    public void expand(final Callback callback)
    {
        // avoid user if already expanded
        if(this.expanded)
        {
            return;
        }

        if (itemsList == null || itemsList.isEmpty())
        {
            return;
        }

        // The callback is attached only to the last list holder, which has the longest start
        // delay, so it runs when that holder's animation ends.
        AnimatorListenerAdapter finishListener = new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                if(callback != null) callback.succeed();
            }
        };

        // show items one by one starting by the first item
        for (int i = 1; i < itemsList.size(); i++)
        {
            final ItemHolder<T> holder = itemsList.get(i);
            // Each list holder slides back to its laid-out position over 490 ms with a 1.3
            // overshoot, each starting 20 ms after the one before; with three items the delays are
            // 20, 40 and 60 ms.
            animate(holder.linearLayout).translationY(0).alpha(1)
                    .setDuration(ANIMATION_DURATION + 140)
                    .setStartDelay( i * ANIMATION_DELAY)
                    .setListener(i == itemsList.size() - 1 ? finishListener : null)
                    .setInterpolator(new OvershootInterpolator(1.3f));

            holder.textLabel.setClickable(true);
            holder.linearLayout.setClickable(true);
        }

        // move the anchor item a bit
        ItemHolder<T> anchorHolder = itemsList.get(0);
        anchorHolder.textLabel.setClickable(true);
        anchorHolder.linearLayout.setClickable(true);
        // The anchor's label fades out while its button grows from collapsedScale to full size and
        // tilts 30 degrees. The background fades in over 350 ms and starts catching taps.
        animate(anchorHolder.textLabel).alpha(0);
        animate(anchorHolder.actionButton).scaleX(1).scaleY(1).rotation(30);
        animate(backgroundView).setDuration(ANIMATION_DURATION).alpha(1);
        backgroundView.setClickable(true);

        expanded = true;
    }

    /**
     * hide the list of buttons if not already hidden
     */
    public void collapse(final Callback callback)
    {
        // avoid user if already hidden
        if (!expanded)
        {
            return;
        }

        if (itemsList == null || itemsList.isEmpty())
        {
            return;
        }

        // As in expand, the callback is attached only to the last list holder. Here that holder
        // starts first, so the callback can run before the earlier holders finish.
        AnimatorListenerAdapter finishListener = new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                if (callback != null) callback.succeed();
            }
        };

        // hide items one by one starting by the last item
        for (int i = 1; i < itemsList.size(); i++)
        {
            final ItemHolder<T> holder = itemsList.get(i);
            // Holders slide over 350 ms back to the translation stored by onLayout, which piles
            // them behind the anchor. Delays run in reverse, so with three items indices 1, 2 and
            // 3 wait 60, 40 and 20 ms.
            animate(holder.linearLayout).translationY(holder.translation).alpha(0)
                    .setDuration(ANIMATION_DURATION)
                    .setStartDelay((itemsList.size() - i) * ANIMATION_DELAY)
                    .setListener(i == itemsList.size() - 1 ? finishListener : null)
                    .setInterpolator(new DecelerateInterpolator(0.8f));

            holder.textLabel.setClickable(false);
            holder.linearLayout.setClickable(false);
        }

        // hide anchor item a bit
        ItemHolder<T> holder = itemsList.get(0);
        // The label was already faded by expand; fading it again keeps it hidden. The button
        // shrinks back to collapsedScale and its tilt is undone.
        animate(holder.textLabel).setDuration(ANIMATION_DURATION).alpha(0);
        animate(holder.actionButton).scaleX(collapsedScale).scaleY(collapsedScale)
                .setDuration(ANIMATION_DURATION).rotation(0);

        holder.textLabel.setClickable(false);
        holder.linearLayout.setClickable(false);

        animate(backgroundView).setDuration(ANIMATION_DURATION).alpha(0);
        backgroundView.setClickable(false);

        expanded = false;
    }

    /**
     * Sets positions only and leaves the group's own size alone. The anchor sits on the inner
     * padding of the chosen edge, and the list holders stack away from it, each measured up to the
     * screen size. For each holder it stores the translation that moves it back onto the anchor's
     * edge; collapse animates to it, and it is applied directly whenever the group is collapsed.
     */
    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b)
    {
        if (itemsList == null || itemsList.isEmpty())
        {
            return;
        }

        int maxW = getResources().getDisplayMetrics().widthPixels;
        int maxH = getResources().getDisplayMetrics().heightPixels;

        // metrics is the running vertical offset of the next holder, starting at the anchor's
        // edge. anchorX is half the anchor button's width and is used to center every button on
        // the anchor's column.
        int metrics = 0;
        boolean isAtStart = (buttonLocation & START) == START;
        boolean isAtTop = (buttonLocation & TOP) == TOP;
        // Without BOTTOM the stack grows downward (dir 1); with BOTTOM it grows upward (dir -1).
        int dir = ((buttonLocation & BOTTOM) == BOTTOM ? -1 : 1);
        int anchorX = 0;
        int anchorY = 0;
        int spacing = dpToPixels(getContext(), 0);

        for(int i = 0; i < itemsList.size(); ++i)
        {
            ItemHolder<T> holder = itemsList.get(i);

            // The anchor gets normal size and all others mini size; setSize rebuilds the bitmap
            // only when the size actually changes.
            holder.actionButton.setSize(i == 0 ? ActionButton.SIZE_NORMAL : ActionButton.SIZE_MINI);
            holder.linearLayout.measure(MeasureSpec.makeMeasureSpec(maxW, MeasureSpec.AT_MOST),
                                        MeasureSpec.makeMeasureSpec(maxH, MeasureSpec.AT_MOST));
            int measuredHeight = holder.linearLayout.getMeasuredHeight();

            if (i == 0)
            {
                anchorX = holder.actionButton.getMeasuredWidth() / 2;
                metrics = isAtTop ? innerPaddingTop : getMeasuredHeight() - innerPaddingBottom;
                anchorY = metrics;
            }
            else
            {
                // List holders are shown and clickable only while expanded, so any relayout keeps
                // them in step with the current state.
                holder.linearLayout.setAlpha(expanded ? 1 : 0);
                holder.linearLayout.setClickable(expanded);
            }

            // Taken before metrics advances for this holder, so it is the distance from the
            // anchor's edge. Top example: with an anchor 170 tall, minis 140 tall and inner top
            // padding 0, holder 1 sits at y 170 with translation -170 and holder 2 at y 310 with
            // -310, so collapsed they all start at y 0.
            int yTranslation = anchorY - metrics;

            if (!expanded)
            {
                holder.linearLayout.setTranslationY(yTranslation);
            }

            // At the bottom the offset moves before placing, so each holder's top sits one height
            // above the previous one, and its collapsed translation lines its bottom up with the
            // anchor's bottom edge.
            if (!isAtTop)
            {
                metrics += dir * (measuredHeight + spacing);
            }

            holder.translation = yTranslation;

            // At START, each button's center lands at innerPaddingLeft + anchorX. At END, the row
            // is right-aligned so its last child, the button, is centered on a column anchorX in
            // from the right edge, less innerPaddingRight.
            int x = isAtStart ? (innerPaddingLeft + anchorX - holder.actionButton.getMeasuredWidth() / 2) :
                    (getMeasuredWidth() - anchorX + holder.actionButton.getMeasuredWidth() / 2 - holder.linearLayout.getMeasuredWidth() - innerPaddingRight);
            int y = metrics;

            holder.linearLayout.layout(x, y, x + holder.linearLayout.getMeasuredWidth(), y + measuredHeight);

            if (isAtTop)
            {
                metrics += dir * (measuredHeight + spacing);
            }
        }

        // The background spans the full height and reaches past both sides by the horizontal inner
        // padding, covering the area the padding would otherwise have taken.
        backgroundView.layout(-innerPaddingLeft, 0, getMeasuredWidth() + innerPaddingRight, getMeasuredHeight());
    }

    public void setItemSelectedListener(ItemSelectedListener<T> itemSelectedListener)
    {
        this.itemSelectedListener = itemSelectedListener;
    }

    /**
     * An item to be presented in the group of selections
     */
    public static class Item<T>
    {
        /**
         * Either text or stringResourceId supplies the label, and a nonzero stringResourceId wins
         * when the holder resolves it. A drawableResourceId of 0 means no icon of its own. data is
         * optional and is what setSelectedData matches against.
         */
        public String text;
        public int stringResourceId;
        public int drawableResourceId;
        public T data;

        public T getData()
        {
            return data;
        }

        public Item(String text)
        {
            this(null, text, 0);
        }

        public Item(String text, int drawableResourceId)
        {
            this(null, text, drawableResourceId);
        }

        public Item(int stringResourceId, int drawableResourceId)
        {
            this(null, stringResourceId, drawableResourceId);
        }

        public Item(T data, String text)
        {
            this.text = text;
            this.data = data;
            this.drawableResourceId = 0;
        }

        public Item(T data, int stringResourceId, int drawableResourceId)
        {
            this.stringResourceId = stringResourceId;
            this.drawableResourceId = drawableResourceId;
            this.data = data;
        }

        public Item(T data, String text, int drawableResourceId)
        {
            this.text = text;
            this.data = data;
            this.drawableResourceId = drawableResourceId;
        }
    }

    public interface ItemSelectedListener<T>
    {
        void itemSelected(Item<T> item);
    }

    /**
     * A label that paints a rounded rectangle with a drop shadow behind its text, white when
     * selected and light gray otherwise.
     */
    private static class BorderedTextView extends TextView
    {
        public Paint paint;
        public boolean selected;
        public RectF rect;
        public int shadowColor = Color.parseColor("#aa555555");
        public int notSelectedColor = Color.parseColor("#dddddd");
        public int selectedColor = Color.parseColor("#ffffff");

        public BorderedTextView(Context context)
        {
            super(context);
        }

        /**
         * The paint is created once. On API 11 and up, the view is switched to a software layer
         * with it before a shadow 4 px down with blur 6 is set.
         */
        private Paint getCanvasPaint()
        {
            if(paint == null)
            {
                paint = new Paint();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                {
                    setLayerType(View.LAYER_TYPE_SOFTWARE, paint);
                    paint.setShadowLayer(6, 0, 4, shadowColor);
                }
            }
            return paint;
        }

        @Override
        public void onDraw(Canvas canvas)
        {
            int roundness = dpToPixels(getContext(), 12);
            // The rectangle is cached from the size at the first draw, and setItem clears it when
            // the text changes so the next draw rebuilds it. Its corners use a 12dp radius.
            if (rect == null)
            {
                rect = new RectF(0,0,getMeasuredWidth(), getMeasuredHeight());
            }
            Paint canvasPaint = getCanvasPaint();
            canvasPaint.setColor(selected ? selectedColor : notSelectedColor);
            canvas.drawRoundRect(rect, roundness, roundness, canvasPaint);

            super.onDraw(canvas);
        }
    }

    /**
     * Builds one row: an ActionButton and a BorderedTextView in a horizontal LinearLayout, ordered
     * by the location flags. Clicks on the row or the label and touches on the button all route to
     * the group's selectOrExpand.
     */
    private static class ItemHolder<T> implements View.OnClickListener, View.OnTouchListener
    {
        public ActionButton actionButton;
        public LinearLayout linearLayout;
        public BorderedTextView textLabel;
        public Item<T> item;
        public OptionsFloatingActionButton<T> group;
        public Context context;
        public final int fabSize;
        public int layoutOrientation;
        public float buttonScaleOnTouch;
        /**
         * Collapsed vertical offset computed by onLayout; collapse animates the row back to it.
         */
        public int translation;

        public ItemHolder(Context context, int layoutOrientation, Item<T> item, int fabSize, int drawableResource)
        {
            this.layoutOrientation = layoutOrientation;
            this.fabSize = fabSize;
            init(context);

            setItem(item, drawableResource);
        }

        @Override
        public void onClick(View v)
        {
            group.selectOrExpand(ItemHolder.this);
        }

        @Override
        public boolean onTouch(View v,  MotionEvent event)
        {
            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                {
                    // The scale at press time is kept so release or cancel returns to it; a
                    // collapsed anchor at 0.8 dips to 0.68.
                    buttonScaleOnTouch = actionButton.getScaleX();
                    animate(actionButton).scaleX(buttonScaleOnTouch - 0.12f)
                                         .scaleY(buttonScaleOnTouch - 0.12f)
                                         .setDuration(150);
                    break;
                }
                case MotionEvent.ACTION_UP:
                {
                    animate(actionButton).scaleX(buttonScaleOnTouch)
                                         .scaleY(buttonScaleOnTouch)
                                         .setDuration(150);
                    group.selectOrExpand(ItemHolder.this);
                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                {
                    animate(actionButton).scaleX(buttonScaleOnTouch)
                                         .scaleY(buttonScaleOnTouch)
                                         .setDuration(150);
                    break;
                }
            }
            // Every event is consumed, so the row's click listener never sees touches that land on
            // the button; the release itself triggers the action.
            return true;
        }

        private void init(Context context)
        {
            this.context = context;
            this.linearLayout = new LinearLayout(context);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            {
                // Forced left-to-right so the child order set below puts the button on the chosen
                // side even in a right-to-left locale.
                linearLayout.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_LTR);
            }
            this.actionButton = new ActionButton(context);
            this.textLabel = new BorderedTextView(context);
            int padding = dpToPixels(context, 6);
            int margin = dpToPixels(context, 3F);

            // Mini rows get 8dp of extra label margin on both sides; the normal-size anchor gets
            // none.
            int temp = fabSize == ActionButton.SIZE_NORMAL ? 0 : dpToPixels(context, 8);

            textLabel.setPadding(padding, margin, padding, margin);
            LinearLayout.LayoutParams lp1 =
                    new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp1.gravity = Gravity.CENTER;
            lp1.setMargins(temp + padding, 0, temp + padding, 0);

            textLabel.setLayoutParams(lp1);

            LinearLayout.LayoutParams lp2 =
                    new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp2.setMargins(padding,margin,padding,margin);

            actionButton.setLayoutParams(lp2);

            // At START the button comes first and the label follows it; otherwise the label comes
            // first.
            if ((layoutOrientation & START) == START)
            {
                linearLayout.addView(actionButton);
                linearLayout.addView(textLabel);
            }
            else
            {
                linearLayout.addView(textLabel);
                linearLayout.addView(actionButton);
            }

            linearLayout.setOnClickListener(this);
            actionButton.setOnTouchListener(this);
            textLabel.setOnClickListener(this);
        }

        private void setItem(Item<T> item, int mainActionDrawable)
        {
            this.item = item;

            // A nonzero mainActionDrawable overrides the item's own icon, which is how the anchor
            // keeps its fixed icon. When both are zero, the previous image stays.
            if(mainActionDrawable != 0)
            {
                actionButton.setImageResource(mainActionDrawable);
            }
            else if(item.drawableResourceId != 0)
            {
                actionButton.setImageResource(item.drawableResourceId);
            }

            String text = item.text;
            // A string resource takes priority over text. When neither gives text, the label and
            // its cached rectangle are left as they were.
            if(item.stringResourceId != 0)
            {
                text = context.getResources().getString(item.stringResourceId);
            }

            if(text != null)
            {
                textLabel.rect = null;
                textLabel.setText(text);
            }
        }
    }

    /**
     * A circular button drawn from a bitmap cached by createBitmap. Every setter that changes
     * size, color or image rebuilds that bitmap, and onDraw rebuilds it only if it is missing or
     * recycled.
     */
    private static class ActionButton extends View
    {
        public static final int SIZE_NORMAL = 0;
        public static final int SIZE_MINI = 1;

        public int shadowColor = Color.parseColor("#33555555");
        public int backgroundTintColor;
        public int drawableTintColor;
        public int size;

        public Bitmap bitmap;
        public Paint paint;
        public Paint bitmapPaint;
        public PorterDuffColorFilter drawableTintColorFilter;
        public int imageResource;
        public boolean anchorItem;
        public boolean selectionEnabled;

        public ActionButton(Context context)
        {
            super(context);
        }

        private void createBitmap()
        {
            if (bitmap != null)
            {
                bitmap.recycle();
            }

            // The icon edge is 28dp on a normal button and 24dp on a mini one.
            int size = this.size == SIZE_NORMAL ? 28 : 24;
            int iconSize = dpToPixels(getContext(), size);
            // The view measures itself here because onMeasure ignores the specs and returns a
            // square of the button size; this fixes the bitmap's dimensions even before any layout
            // pass.
            measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));

            int measuredWidth = getMeasuredWidth();
            int measuredHeight = getMeasuredHeight();
            int center = measuredWidth / 2;
            int padding = dpToPixels(getContext(), 3f);

            bitmap = Bitmap.createBitmap(measuredWidth, measuredHeight, Bitmap.Config.ARGB_8888);

            Canvas fabCanvas = new Canvas(bitmap);
            Paint paint = getPaint();
            paint.setColorFilter(null);
            paint.clearShadowLayer();
            paint.setStrokeWidth(1);
            paint.setColor(backgroundTintColor);
            paint.setStyle(Paint.Style.FILL);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
                // The view's layer is switched to software with this paint before the shadow is
                // set; the circle's shadow falls 8 px down with blur 10.
                setLayerType(View.LAYER_TYPE_SOFTWARE, paint);
                paint.setShadowLayer(10, 0, 8, shadowColor);
            }
            // The circle is inset 3dp from the half-width, so its edge and shadow stay inside the
            // square bitmap.
            fabCanvas.drawCircle(center, center, center - padding, paint);

            // The default filter uses -1, which is opaque white in ARGB. SRC_IN keeps each icon
            // pixel's alpha and replaces its color with the tint.
            if (drawableTintColorFilter == null)
            {
                drawableTintColorFilter = new PorterDuffColorFilter(
                        -1,
                        PorterDuff.Mode.SRC_IN);
            }

            Paint bitmapPaint = getBitmapPaint();
            bitmapPaint.setColorFilter(drawableTintColorFilter);

            // An anchor with selection disabled shows a plus sign. Otherwise any image resource is
            // decoded, scaled to the icon size and centered, and both temporary bitmaps are
            // recycled once drawn.
            if (anchorItem && !selectionEnabled)
            {
                drawPlusIcon(center, center, fabCanvas, bitmapPaint);
            }
            else if (imageResource != 0)
            {
                Bitmap bit = BitmapFactory.decodeResource(getResources(), imageResource);
                Bitmap resized = Bitmap.createScaledBitmap(bit, iconSize, iconSize, false);
                fabCanvas.drawBitmap(resized,
                                     center - resized.getWidth() / 2,
                                     center - resized.getHeight() / 2,
                                     bitmapPaint);
                bit.recycle();
                resized.recycle();
            }
            invalidate();
        }

        /**
         * Draws two 1dp strokes crossing at the center, each 24dp long, because radius is split
         * evenly on both sides.
         */
        private void drawPlusIcon(int cx, int cy, Canvas fabCanvas, Paint paint)
        {
            int radius = dpToPixels(getContext(), 24);
            int thickness = dpToPixels(getContext(), 1);
            paint.setStrokeWidth(thickness);
            fabCanvas.drawLine(
                    cx - radius / 2,
                    cy,
                    cx + radius / 2,
                    cy,
                    paint);
            fabCanvas.drawLine(
                    cx,
                    cy - radius / 2,
                    cx,
                    cy + radius / 2,
                    paint);
        }

        private Paint getBitmapPaint()
        {
            if (bitmapPaint == null)
            {
                bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            }
            return bitmapPaint;
        }

        private Paint getPaint()
        {
            if (paint == null)
            {
                paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            }
            return paint;
        }

        @Override
        public void onDraw(Canvas canvas)
        {
            super.onDraw(canvas);

            if(bitmap == null || bitmap.isRecycled())
            {
                createBitmap();
            }

            canvas.drawBitmap(bitmap, 0, 0, getPaint());
        }

        public void setImageResource(int resource)
        {
            // An unchanged resource returns early, so no rebuild is done.
            if(this.imageResource == resource) return;
            this.imageResource = resource;
            createBitmap();
        }

        private void setDrawableTintColor(int color)
        {
            if (this.drawableTintColor == color)
            {
                return;
            }
            this.drawableTintColor = color;
            drawableTintColorFilter = new PorterDuffColorFilter(
                    color,
                    PorterDuff.Mode.SRC_IN);
            createBitmap();
        }

        private void setBackgroundTintColor(int color)
        {
            this.backgroundTintColor = color;
            createBitmap();
        }

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            // The specs are ignored: 56dp for normal or 44dp for mini, plus 8dp for the shadow,
            // gives a 64dp or 52dp square.
            int sizePx = size == SIZE_NORMAL ? dpToPixels(getContext(), 56) : dpToPixels(getContext(), 44);

            int width = sizePx + dpToPixels(getContext(), 8);

            setMeasuredDimension(width,width);
        }

        /**
         * Size changes the bitmap dimensions and the icon size, so only a real change triggers a
         * rebuild.
         */
        public void setSize(int size)
        {
            if (this.size == size)
            {
                return;
            }
            this.size = size;

            createBitmap();
        }
    }

    /**
     * Completion hook for expand and collapse, fired from the end listener of the last list
     * holder's animation; select also calls it directly when the group is already collapsed.
     */
    private interface Callback
    {
        /**
         * to be called once the animation was finished
         */
        void succeed();
    }
}
