/*
 * Drives an in-place editor for one ride screen row. It lays a copy of the row over a dimmed
 * background and animates it in from the tapped list row, or from above the top edge for a new
 * screen. The user then assigns a data field to each of five slots through two pickers. The left
 * picker lists categories from the ride screens configuration, and the right picker lists the
 * chosen category's fields. Picking in either one writes a tag into the shared screen entity
 * through updateScreenField. Callers set the screen (or pass a row) and call startEditing, then
 * endEditing, which copies the screen back to the list row and animates the overlay away.
 */
package com.zalrafen.phone.ride.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.adapters.RideScreensRecyclerAdapter;
import com.zalrafen.phone.ride.data.RideScreenCategory;
import com.zalrafen.phone.ride.data.RideScreenConfiguration;
import com.zalrafen.phone.ride.data.RideScreenField;
import com.zalrafen.phone.ride.data.repository.IRideScreenEntity;
import com.zalrafen.phone.ride.utils.ZalrafenApi;
import com.zalrafen.phone.ride.utils.UIUtils;
import com.zalrafen.phone.ride.widgets.PickerView;

import java.util.ArrayList;
import java.util.List;

public class RideScreensFragmentEditor
{
    /**
     * Callback that receives the screen entity after the slot panel closes or after the arc or
     * layout toggle changes it.
     */
    public static interface OnScreenEditListener
    {
        void onScreenEdited(IRideScreenEntity screen);
    }

    /**
     * Result of looking up a slot's stored tag: the configuration category and field that carry
     * that tag, or both null when the slot is empty or the tag matches no field.
     */
    private static class CategoryFieldPair
    {
        public RideScreenCategory category;
        public RideScreenField field;

        public CategoryFieldPair(RideScreenCategory category, RideScreenField field)
        {
            this.category = category;
            this.field = field;
        }
    }

    private ViewGroup container;
    private final View background;
    private final View rowLayout;
    private final View fieldSelectionLayout;
    private final PickerView<RideScreenCategory> leftPickerView;
    private final PickerView<RideScreenField> rightPickerView;
    /**
     * Downward translation that puts the top of the field selection panel at the bottom edge of
     * the display, which hides the panel off screen.
     */
    private final int fieldSelectionTop;
    /**
     * Holder for the editable copy of the row inside the overlay, separate from rowViewHolder,
     * which is the list row being edited.
     */
    private RideScreensRecyclerAdapter.ViewHolder editingRowViewHolder;
    /**
     * Slot last tapped in the editing row; updateScreenField writes the picked tag into this slot.
     */
    private RideScreensRecyclerAdapter.Field selectedField;
    /**
     * Guards hideFieldEditor so the slide-down and the listener call happen once per opening.
     */
    private boolean fieldEditorVisible;
    /**
     * Offset from the overlay row's resting position to the list row's screen position;
     * startEditing animates from it and endEditing animates back to it.
     */
    private int translateX;
    private int translateY;
    private boolean newScreen;
    private boolean editing;
    private IRideScreenEntity screen;
    private OnScreenEditListener onScreenEditedListener;
    /**
     * List row being edited, or null when editing a new screen; endEditing hands it the edited
     * screen.
     */
    private RideScreensRecyclerAdapter.ViewHolder rowViewHolder;

    public RideScreensFragmentEditor(Activity activity, ViewGroup container)
    {
        this.container = container;

        background = UIUtils.findViewById(container, R.id.viewBackground);
        rowLayout = UIUtils.findViewById(container, R.id.layoutEditRow);
        editingRowViewHolder = new RideScreensRecyclerAdapter.ViewHolder(container);
        editingRowViewHolder.activity = activity;
        editingRowViewHolder.setFieldClickedListener(onFieldClickedListener);
        int color = container.getContext().getResources().getColor(R.color.screensHeaderColor);
        editingRowViewHolder.setBackgroundColor(color, color);
        leftPickerView = UIUtils.findViewById(container, R.id.pickerLeft);
        rightPickerView = UIUtils.findViewById(container, R.id.pickerRight);
        fieldSelectionLayout = UIUtils.findViewById(container, R.id.layoutFieldSelection);

        DisplayMetrics metrics = container.getResources().getDisplayMetrics();
        container.findViewById(R.id.btnCloseFieldEditing).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideFieldEditor();
            }
        });

        fieldSelectionLayout.setVisibility(View.INVISIBLE);

        // Example: on a 1920 px tall display with the panel top at y = 1200, fieldSelectionTop is
        // 720, so translating by 720 moves the panel top to y = 1920, just below the visible area.
        int[] locationOnScreen = new int[2];
        fieldSelectionLayout.getLocationOnScreen(locationOnScreen);

        this.fieldSelectionTop = metrics.heightPixels - locationOnScreen[1];
        fieldSelectionLayout.setTranslationY(fieldSelectionTop);

        // The background starts fully transparent so startEditing can fade it in.
        background.setVisibility(View.INVISIBLE);
        background.setAlpha(0);
        rowLayout.setVisibility(View.INVISIBLE);
    }

    // Returns the index of the first field of the category not yet shown on the screen, or 0 if all are used
    private int findEmptyFieldForCategory(RideScreenCategory category)
    {
        // A null category yields -1, which differs from the 0 returned when every field of the
        // category is already placed.
        if (category == null)
        {
            return -1;
        }

        List<RideScreenField> fieldsList = category.getFieldsList();
        for (int i = 0; i < fieldsList.size(); ++i)
        {
            String tag = fieldsList.get(i).getTag();
            // Tags are compared case-insensitively against all five slots. Example: with fields A,
            // B and C and A already in the center, index 1 (B) is returned.
            if (!tag.equalsIgnoreCase(screen.getCenter()) && !tag.equalsIgnoreCase(screen.getBottomLeft()) && !tag.equalsIgnoreCase(screen.getTopLeft()) && !tag.equalsIgnoreCase(screen.getBottomRight()) && !tag.equalsIgnoreCase(screen.getTopRight()))
            {
                return i;
            }
        }
        return 0;
    }

    private CategoryFieldPair getScreenFieldByField(RideScreensRecyclerAdapter.Field field)
    {
        String tag = null;
        // Values other than the five positions, such as ARC, LAYOUT_CHANGE or NONE, leave tag null
        // and yield an empty pair.
        switch (field)
        {
            case CENTER:
                tag = screen.getCenter();
                break;

            case TOP_LEFT:
                tag = screen.getTopLeft();
                break;

            case TOP_RIGHT:
                tag = screen.getTopRight();
                break;

            case BOTTOM_LEFT:
                tag = screen.getBottomLeft();
                break;

            case BOTTOM_RIGHT:
                tag = screen.getBottomRight();
                break;
        }

        if (tag == null)
        {
            return new CategoryFieldPair(null, null);
        }

        RideScreenConfiguration config = ZalrafenApi.getRideScreensConfiguration(container.getContext());
        List<RideScreenCategory> categories = config.getCategoriesList();

        // Searches every category in configuration order and returns the first field whose tag
        // matches, ignoring case; a tag found in no category yields an empty pair.
        for (RideScreenCategory category : categories)
        {
            for (RideScreenField possibleField : category.getFieldsList())
            {
                if (tag.equalsIgnoreCase(possibleField.getTag()))
                {
                    return new CategoryFieldPair(category, possibleField);
                }
            }
        }

        return new CategoryFieldPair(null, null);
    }

    private void hideFieldEditor()
    {
        // Returns early when the panel is already hidden, so endEditing and the arc and layout
        // toggles can call this without an extra listener call.
        if (!fieldEditorVisible)
        {
            return;
        }

        fieldEditorVisible = false;
        // Clears the slot highlight in the editing row.
        editingRowViewHolder.setSelectedField(RideScreensRecyclerAdapter.Field.NONE, true);
        UIUtils.animate(fieldSelectionLayout).
                translationY(fieldSelectionTop).
                setInterpolator(UIUtils.accelerateInterpolator).
                setDuration(UIUtils.ANIMATION_DURATION_SLOW).
                setListener(new AnimatorListenerAdapter()
                {
                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        // Hidden only after the slide-down ends, so the panel stays visible while
                        // it moves.
                        fieldSelectionLayout.setVisibility(View.INVISIBLE);
                    }
                });

        // Notifies after the panel closes, so the listener sees every slot choice made while it
        // was open.
        if (onScreenEditedListener != null)
        {
            onScreenEditedListener.onScreenEdited(screen);
        }
    }

    private void showFieldEditor(RideScreensRecyclerAdapter.Field field)
    {
        this.fieldEditorVisible = true;
        editingRowViewHolder.setSelectedField(field, true);
        fieldSelectionLayout.setVisibility(View.VISIBLE);
        UIUtils.animate(fieldSelectionLayout).
                translationY(0).
                setDuration(UIUtils.ANIMATION_DURATION_SLOW).
                setInterpolator(UIUtils.decelerateInterpolator).
                setListener(null);

        // Index 0 of the left picker is the empty entry with null data, so a slot with no known
        // field selects it.
        int selectedCategoryIndex = 0;
        int selectedItemIndex = 0;
        CategoryFieldPair categoryFieldPair = getScreenFieldByField(field);
        List<PickerView.PickerItem<RideScreenCategory>> items = leftPickerView.getItems();
        for (int i = 0; i < items.size(); ++i)
        {
            PickerView.PickerItem<RideScreenCategory> item = items.get(i);
            RideScreenCategory category = item.getData();
            if (categoryFieldPair.category != null && category != null && category.equals(categoryFieldPair.category))
            {
                selectedCategoryIndex = i;
            }
        }

        leftPickerView.setCurrentIndex(selectedCategoryIndex, true);
        // Passing -1 rebuilds the right picker without an explicit selection; the matching field's
        // index is set just below.
        updateRightPickerItems(categoryFieldPair.category, -1);
        List<PickerView.PickerItem<RideScreenField>> rightItems = rightPickerView.getItems();
        for (int i = 0; i < rightItems.size(); ++i)
        {
            PickerView.PickerItem<RideScreenField> item = rightItems.get(i);
            if (categoryFieldPair.field != null && item.getData() != null && item.getData().equals(categoryFieldPair.field))
            {
                selectedItemIndex = i;
            }
        }

        // Stays 0 when the slot's field is not in the list, which also covers an empty slot with
        // an empty list.
        rightPickerView.setCurrentIndex(selectedItemIndex, true);
    }

    private void updateLeftPickerItems(boolean init)
    {
        RideScreenConfiguration config = ZalrafenApi.getRideScreensConfiguration(container.getContext());
        Context context = container.getContext();
        List<PickerView.PickerItem<RideScreenCategory>> items = new ArrayList<>();

        int iconSize = UIUtils.dpToPixels(context, 24);
        // The first entry carries null data and stands for clearing the slot. Category entries
        // follow in configuration order, so category i sits at picker index i + 1.
        items.add(new PickerView.PickerItem<RideScreenCategory>(context, R.drawable.ic_close, R.string.empty, iconSize, null));
        for (RideScreenCategory category : config.getCategoriesList())
        {
            // Drops the first character of the stored icon string before resolving it as a
            // drawable resource name.
            String iconName = category.getIcon().substring(1);
            int resId = UIUtils.getDrawableResourceId(context, iconName);
            items.add(new PickerView.PickerItem<RideScreenCategory>(context, resId, category.getName(), iconSize, category));
        }

        leftPickerView.setItems(items, init);
    }

    private void updateRightPickerItems(RideScreenCategory category, int indexToSelectAfterUpdate)
    {
        Context context = container.getContext();

        List<PickerView.PickerItem<RideScreenField>> items = new ArrayList<>();

        int iconSize = UIUtils.dpToPixels(context, 24);
        if (category != null)
        {
            for (RideScreenField field : category.getFieldsList())
            {
                // Field entries have no icon (resource id 0) and are labelled with the field's
                // full name. Their order matches the category's field list, so list and picker
                // indices agree.
                items.add(new PickerView.PickerItem<RideScreenField>(context, 0, field.getFullName(), iconSize, field));
            }
        }

        // -1 means the caller sets the selection itself; any other value is passed to the picker
        // as the index to select after the items are replaced.
        if (indexToSelectAfterUpdate == -1)
        {
            rightPickerView.setItems(items, true);
        }
        else
        {
            rightPickerView.setItems(items, indexToSelectAfterUpdate, true);
        }
    }

    private int updateScreenField(RideScreenCategory selectedCategory, RideScreenField selectedField)
    {
        // Stays -1 unless a category was picked without a field; the left picker listener passes
        // it on to updateRightPickerItems.
        int selectedItemIndex = -1;
        // Picking a category fills the slot with its first field not already on the screen.
        // Example: picking the empty entry passes a null category and a null field, which gives
        // tag "" and clears the slot.
        if (selectedField == null && selectedCategory != null)
        {
            selectedItemIndex = findEmptyFieldForCategory(selectedCategory);
            selectedField = selectedCategory.getFieldsList().get(selectedItemIndex);
        }

        // A null field writes an empty tag, which marks the slot as empty.
        String tag = selectedField != null ? selectedField.getTag() : "";

        // A field may appear only once on the screen, so clear it from any other position
        if (screen.getCenter() != null && screen.getCenter().equalsIgnoreCase(tag))
        {
            screen.setCenter("");
        }

        if (screen.getBottomLeft() != null && screen.getBottomLeft().equalsIgnoreCase(tag))
        {
            screen.setBottomLeft("");
        }

        if (screen.getTopLeft() != null && screen.getTopLeft().equalsIgnoreCase(tag))
        {
            screen.setTopLeft("");
        }

        if (screen.getBottomRight() != null && screen.getBottomRight().equalsIgnoreCase(tag))
        {
            screen.setBottomRight("");
        }

        if (screen.getTopRight() != null && screen.getTopRight().equalsIgnoreCase(tag))
        {
            screen.setTopRight("");
        }

        // Switches on the slot field this.selectedField, not on the parameter of the same name,
        // which holds the picked field.
        switch (this.selectedField)
        {
            case CENTER:
                screen.setCenter(tag);
                break;

            case TOP_LEFT:
                screen.setTopLeft(tag);
                break;

            case TOP_RIGHT:
                screen.setTopRight(tag);
                break;

            case BOTTOM_LEFT:
                screen.setBottomLeft(tag);
                break;

            case BOTTOM_RIGHT:
                screen.setBottomRight(tag);
                break;
        }

        // Redraws the editing row from the updated screen.
        editingRowViewHolder.updateScreenData(true);
        return selectedItemIndex;
    }

    /**
     * Routes taps on the editing row. A position slot opens the picker panel for that slot, while
     * ARC and LAYOUT_CHANGE close the panel and toggle a screen setting at once.
     */
    private final RideScreensRecyclerAdapter.OnFieldClickedListener onFieldClickedListener = new RideScreensRecyclerAdapter.OnFieldClickedListener()
    {
        @Override
        public void onFieldClicked(RideScreensRecyclerAdapter.Field field)
        {
            editingRowViewHolder.clearEditFocus();
            // Stored before the panel opens so that later picks are written to this slot.
            selectedField = field;
            switch (field)
            {
                case TOP_LEFT:
                case TOP_RIGHT:
                case CENTER:
                case BOTTOM_LEFT:
                case BOTTOM_RIGHT:
                    showFieldEditor(field);
                    break;

                case ARC:
                {
                    hideFieldEditor();

                    // Flips the arc setting. The listener is called here even when hideFieldEditor
                    // has already notified it.
                    screen.setArcOn(!screen.isArcOn());
                    if (onScreenEditedListener != null)
                    {
                        onScreenEditedListener.onScreenEdited(screen);
                    }
                }
                break;

                case LAYOUT_CHANGE:
                {
                    hideFieldEditor();

                    // Toggles between DOWN and UP; any value other than DOWN becomes DOWN.
                    screen.setLayoutType((screen.getLayoutType() == IRideScreenEntity.LayoutType.DOWN ? IRideScreenEntity.LayoutType.UP : IRideScreenEntity.LayoutType.DOWN));
                    if (onScreenEditedListener != null)
                    {
                        onScreenEditedListener.onScreenEdited(screen);
                    }
                }
                break;
            }
            // Runs for every tapped value, including those the switch does not handle.
            editingRowViewHolder.updateScreenData(true);
        }
    };

    /**
     * Commits a non-empty typed name, closes the panel, pushes the screen to the list row and
     * animates the overlay row back to translateX and translateY. The overlay views are hidden
     * once that move ends, and a null or empty name keeps the old one.
     */
    public void endEditing()
    {
        editingRowViewHolder.clearEditFocus();
        String newName = editingRowViewHolder.getNewName();
        if (newName != null && !newName.isEmpty())
        {
            screen.setName(newName);
        }
        editing = false;

        hideFieldEditor();

        if (rowViewHolder != null)
        {
            rowViewHolder.setScreen(screen);
        }
        // startEditing faded the move and delete buttons out; they are made visible and faded back
        // in here.
        editingRowViewHolder.getMoveButton().setVisibility(View.VISIBLE);
        UIUtils.animate(editingRowViewHolder.getMoveButton()).alpha(1f).setListener(null);
        UIUtils.animate(editingRowViewHolder.getDeleteButton()).alpha(1f).setListener(null);
        // The background fades out in half the time of the row's return move.
        UIUtils.animate(background).alpha(0f).setDuration(UIUtils.ANIMATION_DURATION / 2).setStartDelay(0);
        UIUtils.animate(rowLayout).
                translationX(translateX).
                translationY(translateY).
                setDuration(UIUtils.ANIMATION_DURATION).
                setInterpolator(UIUtils.linearInterpolator).
                setListener(new AnimatorListenerAdapter()
                {
                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        fieldSelectionLayout.setVisibility(View.INVISIBLE);
                        background.setVisibility(View.INVISIBLE);
                        rowLayout.setVisibility(View.INVISIBLE);
                    }
                });

        editingRowViewHolder.setEditable(false);
    }

    public RideScreensRecyclerAdapter.ViewHolder getRowViewHolder()
    {
        return rowViewHolder;
    }

    public IRideScreenEntity getScreen()
    {
        return screen;
    }

    public boolean isEditing()
    {
        return editing;
    }

    /**
     * Returns true when the back press was used to close the panel, and false when the panel was
     * already hidden.
     */
    public boolean onBackPressed()
    {
        editingRowViewHolder.clearEditFocus();
        if (fieldEditorVisible)
        {
            hideFieldEditor();
            return true;
        }

        return false;
    }

    public void setOnScreenEditedListener(OnScreenEditListener onScreenEditedListener)
    {
        this.onScreenEditedListener = onScreenEditedListener;
    }

    /**
     * Recomputes the return target from the given row's current screen position, the same way
     * startEditing does, but starts no animation.
     */
    public void setRowViewHolder(RideScreensRecyclerAdapter.ViewHolder rowViewHolder)
    {
        int[] locationOnScreen = new int[2];

        rowLayout.getLocationOnScreen(locationOnScreen);

        this.rowViewHolder = rowViewHolder;
        Rect rect = rowViewHolder.getItemPositionInScreen();

        // Example: a row at left 0, top 800 with the overlay row resting at 0, 200 gives
        // translateX 0 and translateY 600.
        translateX = rect.left - locationOnScreen[0];
        translateY = rect.top - locationOnScreen[1];
    }

    /**
     * Required before startEditing(null), which has no row to take the screen from.
     */
    public void setScreen(IRideScreenEntity screen)
    {
        this.screen = screen;
    }

    /**
     * Places the overlay row over the source position, animates it to its resting place and
     * returns the starting vertical offset.
     */
    public int startEditing(RideScreensRecyclerAdapter.ViewHolder viewHolder)
    {
        editing = true;
        this.rowViewHolder = viewHolder;
        // Translation is reset first so getLocationOnScreen reports the resting position rather
        // than an offset left from the previous session.
        rowLayout.setTranslationY(0);
        rowLayout.setTranslationX(0);
        int[] locationOnScreen = new int[2];
        rowLayout.getLocationOnScreen(locationOnScreen);

        Rect rect;
        if (viewHolder != null)
        {
            rect = viewHolder.getItemPositionInScreen();
        }
        else
        {
            // For a new screen the start rectangle uses the overlay's own left edge and lies one
            // row height above the top of the display, so the row slides down from off screen.
            // Example: a 150 px row resting at top 300 gives translateX 0 and translateY -450.
            rect = new Rect(locationOnScreen[0], -1 * editingRowViewHolder.itemView.getMeasuredHeight(), editingRowViewHolder.itemView.getMeasuredWidth(), editingRowViewHolder.itemView.getMeasuredHeight());
        }

        if (viewHolder != null)
        {
            screen = viewHolder.getScreen();
        }

        // Categories are reread from the configuration on each start.
        updateLeftPickerItems(false);
        leftPickerView.setOnItemPickedListener(new PickerView.OnItemPickedListener<RideScreenCategory>()
        {
            @Override
            public void onItemPicked(PickerView picker, PickerView.PickerItem<RideScreenCategory> item)
            {
                // The index of the field chosen automatically becomes the right picker's
                // selection.
                int selectedItemIndex = updateScreenField(item.getData(), null);
                updateRightPickerItems(item.getData(), selectedItemIndex);
            }
        });


        rightPickerView.setOnItemPickedListener(new PickerView.OnItemPickedListener<RideScreenField>()
        {
            @Override
            public void onItemPicked(PickerView picker, PickerView.PickerItem<RideScreenField> item)
            {
                // A picked field replaces the slot's tag and is cleared from any other slot that
                // holds it.
                updateScreenField(null, item.getData());
            }
        });

        editingRowViewHolder.setSelectedField(RideScreensRecyclerAdapter.Field.NONE, false);
        editingRowViewHolder.setScreen(screen);
        editingRowViewHolder.setEditable(true);
        translateX = rect.left - locationOnScreen[0];
        translateY = rect.top - locationOnScreen[1];

        rowLayout.setTranslationX(translateX);
        rowLayout.setTranslationY(translateY);
        rowLayout.setVisibility(View.VISIBLE);
        background.setVisibility(View.VISIBLE);
        background.setClickable(true);

        UIUtils.animate(editingRowViewHolder.getDeleteButton()).alpha(0f).
                setListener(new AnimatorListenerAdapter()
                {
                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        editingRowViewHolder.getDeleteButton().setVisibility(View.INVISIBLE);
                    }
                });
        UIUtils.animate(editingRowViewHolder.getMoveButton()).alpha(0f).
                setListener(new AnimatorListenerAdapter()
                {
                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        editingRowViewHolder.getMoveButton().setVisibility(View.INVISIBLE);
                    }
                });

        // The background begins fading in after half the animation time.
        UIUtils.animate(background).alpha(1f).setDuration(UIUtils.ANIMATION_DURATION).setStartDelay(UIUtils.ANIMATION_DURATION / 2);

        // A new screen uses a slower, decelerating slide, while an existing row moves linearly at
        // normal speed.
        if (viewHolder == null)
        {
            UIUtils.animate(rowLayout).
                    translationX(0).
                    translationY(0).
                    setDuration(UIUtils.ANIMATION_DURATION_SLOW).
                    setInterpolator(UIUtils.decelerateInterpolator).
                    setListener(null);
        }
        else
        {
            UIUtils.animate(rowLayout).
                    translationX(0).
                    translationY(0).
                    setDuration(UIUtils.ANIMATION_DURATION).
                    setInterpolator(UIUtils.linearInterpolator).
                    setListener(null);
        }

        // endEditing later reuses this offset as the return target unless setRowViewHolder changes
        // it.
        return translateY;
    }
}
