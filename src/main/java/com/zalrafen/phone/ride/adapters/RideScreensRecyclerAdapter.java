/*
 * Shows ride screen entities from the Couchbase ride screens repository as RecyclerView rows, each
 * with a centre field, an arc, four corner fields and a name. The adapter loads its list from
 * CouchManager when it is built and again on itemsChanged or itemRemoved. Drags started from a
 * row's move handle reorder that list in memory, and the new order is written back to the
 * repository once, when a drag ends after at least one accepted move. Row holders pass row clicks,
 * confirmed deletions and reorders to the adapter's OnScreensChangeListener, and pass field taps
 * on editable rows to an OnFieldClickedListener. updateScreenData rebuilds a row's widgets from
 * its entity and from the configuration returned by ZalrafenApi, animating the changes when asked.
 */
package com.zalrafen.phone.ride.adapters;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.data.RideScreenCategory;
import com.zalrafen.phone.ride.data.RideScreenConfiguration;
import com.zalrafen.phone.ride.data.RideScreenField;
import com.zalrafen.phone.ride.data.repository.IRideScreenEntity;
import com.zalrafen.phone.ride.data.repository.couchbase.CouchManager;
import com.zalrafen.phone.ride.managers.VibrateManager;
import com.zalrafen.phone.ride.utils.ZalrafenApi;
import com.zalrafen.phone.ride.utils.UIUtils;
import com.zalrafen.phone.ride.widgets.CustomDialog;
import com.zalrafen.phone.ride.widgets.RideScreenWidget;

import java.util.Collections;
import java.util.List;

/**
 * Through ItemTouchHelperAdapter a touch helper callback can ask whether an item may move or be
 * dismissed and can report drag start and end; moves are always allowed and dismissal is always
 * refused.
 */
public class RideScreensRecyclerAdapter extends RecyclerView.Adapter<RideScreensRecyclerAdapter.ViewHolder> implements ItemTouchHelperAdapter<RideScreensRecyclerAdapter.ViewHolder> {

    public static final String TAG = RideScreensRecyclerAdapter.class.getSimpleName();

    public final Activity activity;

    /**
     * Replaced as a whole from the repository in itemsChanged and itemRemoved, while onItemMove
     * reorders it in place, so between reloads it holds the drag order that is not yet saved.
     */
    public List<IRideScreenEntity> screensList;
    /**
     * Cleared when a drag starts and set by each accepted move, so onDragEnded writes to the
     * repository only when the order really changed.
     */
    public boolean isDirty;
    public ItemTouchHelper touchHelper;
    public OnScreensChangeListener onScreensChangeListener;
    public Handler handler = new Handler(Looper.getMainLooper());

    public RideScreensRecyclerAdapter(Activity activity) {
        super();
        this.activity = activity;
        // Loading here makes getItemCount and binding work before any explicit refresh.
        itemsChanged();
    }

    /**
     * Null and empty text both give INVISIBLE rather than GONE, so the view keeps its place in the
     * layout.
     */
    private int getVisibilityForValue(String text) {
        if (text != null && !text.isEmpty()) {
            return View.VISIBLE;
        } else {
            return View.INVISIBLE;
        }
    }

    @Override
    public int getItemCount() {
        // Reports zero until a list is loaded, so the RecyclerView never reads a null list.
        return screensList != null ? screensList.size() : 0;
    }

    public List<IRideScreenEntity> getScreensList() {
        return screensList;
    }

    /**
     * Reloads the whole list, so the repository is expected to have dropped the screen already;
     * notifying just one index lets RecyclerView animate a single removal instead of rebinding
     * every row.
     */
    public void itemRemoved(int index) {
        screensList = CouchManager.instance.getRideScreensRepository().getScreensList();
        notifyItemRemoved(index);
    }

    public void itemsChanged() {
        screensList = CouchManager.instance.getRideScreensRepository().getScreensList();
        notifyDataSetChanged();
    }

    @Override
    public boolean onItemDismiss(int position) {
        return false;
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Rejects a source or target at or past the end of the list, and in that case isDirty is
        // left as it was.
        if(toPosition>=screensList.size() || fromPosition>=screensList.size()){
            return false;
        }
        isDirty = true;
        // Adjacent swaps shift every item in between by one place, where a single swap would
        // scramble them; for [A,B,C,D] moving 0 to 2, swap(0,1) gives [B,A,C,D] and swap(1,2)
        // gives [B,C,A,D].
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(screensList, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(screensList, i, i - 1);
            }
        }
        // Reports the same move the list just made, so the rows animate and are not rebound.
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    @Override
    public boolean allowItemMove(int position) {
        return true;
    }

    @Override
    public boolean allowItemDismiss(int position) {
        return false;
    }

    @Override
    public void onDragStarted(ViewHolder item) {
        // A drag that is picked up and dropped in place leaves this false, so it causes no
        // repository write.
        isDirty = false;
        item.headerView.setBackgroundColor(activity.getResources().getColor(R.color.screensHeaderColorDragging));

        VibrateManager.vibrate(activity, VibrateManager.VIBRATE_SHORT);
    }

    @Override
    public void onDragEnded(ViewHolder item) {
        // Puts back the normal header colour set aside by onDragStarted.
        item.headerView.setBackgroundColor(activity.getResources().getColor(R.color.screensHeaderColor));

        // The whole list order is saved once per drag rather than once per swap, and the listener
        // is told only after the repository has been updated.
        if (isDirty) {
            CouchManager.instance.getRideScreensRepository().updateScreensPositionsByList(screensList);
            if (onScreensChangeListener != null) {
                onScreensChangeListener.onScreensReordered();
            }
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {

    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {

    }

    public void setOnScreensChangeListener(OnScreensChangeListener onScreensChangeListener) {
        this.onScreensChangeListener = onScreensChangeListener;
    }

    public void setTouchHelper(ItemTouchHelper touchHelper) {
        this.touchHelper = touchHelper;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The holder is built without an adapter or touch helper, so both are pushed onto it on
        // every bind; setScreen comes last so that updateScreenData can already see the adapter
        // when it sets the delete button's visibility.
        holder.touchHelper = touchHelper;
        holder.adapter = this;
        holder.setScreen(screensList.get(position));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Not attached to the parent here, because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_ride_screen, parent, false);
        return new ViewHolder(view);
    }

    /**
     * onScreenDeleted fires only after the user confirms in the delete dialog, and it receives the
     * holder so the caller can reach its entity and position.
     */
    public interface OnScreensChangeListener {
        void onScreensReordered();

        void onScreenDeleted(ViewHolder viewHolder);

        void onRowClicked(ViewHolder viewHolder);
    }

    /**
     * Looks up its Activity in its own field first and in the adapter's otherwise, so one of the
     * two must be set before deleteButtonClicked or clearEditFocus runs.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final View headerView;
        public final RideScreenWidget upper;
        public final RideScreenWidget upperArc;
        public final TextView nameText;
        public final EditText nameEditText;
        public final RideScreenWidget topLeft;
        public final RideScreenWidget topRight;
        public final RideScreenWidget bottomLeft;
        public final RideScreenWidget bottomRight;
        public final ImageButton moveButton;
        public final ImageButton deleteButton;
        public final Button viewTypeButton;
        /**
         * A pending name from the editor; null means the entity's stored name is shown. setScreen
         * clears it and clearEditFocus captures it.
         */
        public String newName;
        public IRideScreenEntity screens;
        public RideScreensRecyclerAdapter adapter;
        public boolean editable;
        public OnFieldClickedListener fieldClickedListener;
        public ItemTouchHelper touchHelper;
        /**
         * Pixel offsets worked out once from dp values: the arc is raised 32 dp and the centre
         * field lowered 120 dp for the DOWN layout.
         */
        public float arcTranslationToLower;
        public float centerFieldTranslationToLower;

        public Activity activity;

        public ViewHolder(Activity activity, View itemView) {
            this(itemView);
            this.activity = activity;
        }

        public ViewHolder(View itemView) {
            super(itemView);

            // A row click is passed on only when the holder is bound to an adapter that has a
            // listener.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (adapter != null) {
                        if (adapter.onScreensChangeListener != null) {
                            adapter.onScreensChangeListener.onRowClicked(ViewHolder.this);
                        }
                    }
                }
            });


            headerView = UIUtils.findViewById(itemView, R.id.headerView);
            upper = (RideScreenWidget) UIUtils.findViewById(itemView, R.id.rideScreenUpper);
            upperArc = (RideScreenWidget) UIUtils.findViewById(itemView, R.id.upperArc);
            nameText = (TextView) UIUtils.findViewById(itemView, R.id.txtName);
            nameEditText = (EditText) UIUtils.findViewById(itemView, R.id.editName);
            topLeft = (RideScreenWidget) UIUtils.findViewById(itemView, R.id.rideScreenTopLeft);
            topRight = (RideScreenWidget) UIUtils.findViewById(itemView, R.id.rideScreenTopRight);
            bottomLeft = (RideScreenWidget) UIUtils.findViewById(itemView, R.id.rideScreenBottomLeft);
            bottomRight = (RideScreenWidget) UIUtils.findViewById(itemView, R.id.rideScreenBottomRight);
            moveButton = (ImageButton) UIUtils.findViewById(itemView, R.id.btnMove);
            deleteButton = (ImageButton) UIUtils.findViewById(itemView, R.id.btnDelete);
            viewTypeButton = (Button) UIUtils.findViewById(itemView, R.id.btnViewType);

            // Kept hidden until updateScreenData shows it for an editable row.
            viewTypeButton.setVisibility(View.INVISIBLE);

            arcTranslationToLower = UIUtils.dpToPixels(itemView.getContext(),-32f);
            centerFieldTranslationToLower = UIUtils.dpToPixels(itemView.getContext(),120f);

            // Starts fully transparent yet VISIBLE, so a later fade-in begins from alpha 0;
            // updateScreenData sets the final visibility.
            nameEditText.setAlpha(0f);
            nameEditText.setVisibility(View.VISIBLE);

            {
                // Background and border get the same colour, so no widget shows a distinct border
                // at first.
                int color = itemView.getContext().getResources().getColor(R.color.screensBackgroundColor);
                setBackgroundColor(color, color);
            }

            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteButtonClicked();
                }
            });
            // The drag starts on the first touch-down of the handle and not on a long press; the
            // event is consumed only when a touch helper is set, otherwise it passes on.
            moveButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (touchHelper != null) {
                            touchHelper.startDrag(ViewHolder.this);
                            return true;
                        }
                    }
                    return false;
                }
            });
        }

        private void deleteButtonClicked() {
            // Needs screens to be set, because its name is formatted into the confirmation
            // message.
            String description = String.format(
                    activity != null ? activity.getResources().getString(R.string.delete_ride_screen_message) : adapter.activity.getResources().getString(R.string.delete_ride_screen_message),
                    screens.getName());
            CustomDialog.Builder builder = new CustomDialog.Builder(activity != null ? activity : adapter.activity).setTitle(R.string.delete).setMessage(description);

            // Only the Delete action tells the listener; Cancel just closes the dialog.
            builder.addAction(R.string.delete, new CustomDialog.DialogListener() {
                @Override
                public void buttonTapped(CustomDialog dialog, View view) {
                    if (adapter == null) {
                        return;
                    }
                    if (adapter.onScreensChangeListener != null) {
                        adapter.onScreensChangeListener.onScreenDeleted(ViewHolder.this);
                    }
                }
            });
            builder.addAction(R.string.cancel);
            builder.show();
        }

        public ImageButton getDeleteButton() {
            return deleteButton;
        }

        /**
         * Built from screen coordinates and measured size, so before the first measure the
         * rectangle has zero width and height.
         */
        public Rect getItemPositionInScreen() {
            int[] position = new int[2];
            itemView.getLocationOnScreen(position);
            return new Rect(position[0], position[1], position[0] + itemView.getMeasuredWidth(), position[1] + itemView.getMeasuredHeight());
        }

        public ImageView getMoveButton() {
            return moveButton;
        }

        public String getNewName() {
            return newName;
        }

        public IRideScreenEntity getScreen() {
            return screens;
        }

        /**
         * Empty means all five data slots are null or empty; the arc setting and layout type are
         * not checked.
         */
        public boolean isScreenEmpty() {
            if (!UIUtils.isNullOrEmptyString(screens.getCenter())) {
                return false;
            }
            if (!UIUtils.isNullOrEmptyString(screens.getTopLeft())) {
                return false;
            }
            if (!UIUtils.isNullOrEmptyString(screens.getBottomLeft())) {
                return false;
            }
            if (!UIUtils.isNullOrEmptyString(screens.getTopRight())) {
                return false;
            }
            if (!UIUtils.isNullOrEmptyString(screens.getBottomRight())) {
                return false;
            }
            return true;
        }

        @Override
        public void onClick(View v) {
            // A view id that matches no case leaves clicked null, and the listener is still called
            // with that null.
            Field clicked = null;
            switch(v.getId()){
                case R.id.rideScreenBottomLeft:
                    clicked = Field.BOTTOM_LEFT;
                    break;
                case R.id.rideScreenBottomRight:
                    clicked = Field.BOTTOM_RIGHT;
                    break;
                case R.id.rideScreenTopRight:
                    clicked = Field.TOP_RIGHT;
                    break;
                case R.id.rideScreenTopLeft:
                    clicked = Field.TOP_LEFT;
                    break;
                case R.id.rideScreenUpper:
                    clicked = Field.CENTER;
                    break;
                case R.id.upperArc:
                    clicked = Field.ARC;
                    break;
                case R.id.btnViewType:
                    clicked = Field.LAYOUT_CHANGE;
                    break;
            }
            if(fieldClickedListener!=null){
                fieldClickedListener.onFieldClicked(clicked);
            }
        }

        public void setActivity(Activity activity) {
            this.activity = activity;
        }

        /**
         * The arc's border takes backgroundColor rather than borderColor, so the arc never shows a
         * separate border colour.
         */
        public void setBackgroundColor(int backgroundColor, int borderColor) {
            upperArc.setBackgroundColor(backgroundColor);
            upper.setBackgroundColor(backgroundColor);
            topLeft.setBackgroundColor(backgroundColor);
            topRight.setBackgroundColor(backgroundColor);
            bottomLeft.setBackgroundColor(backgroundColor);
            bottomRight.setBackgroundColor(backgroundColor);

            upperArc.setBorderColor(backgroundColor);
            upper.setBorderColor(borderColor);
            topLeft.setBorderColor(borderColor);
            topRight.setBorderColor(borderColor);
            bottomLeft.setBorderColor(borderColor);
            bottomRight.setBorderColor(borderColor);
        }

        /**
         * Needs screens to be set. Editing makes this holder the click listener for every field
         * and the view-type button, and leaving edit mode sets those listeners to null; it ends
         * with an animated refresh.
         */
        public void setEditable(boolean editable) {
            this.editable = editable;
            upperArc.setEditable(editable);
            upper.setEditable(editable);
            topLeft.setEditable(editable);
            topRight.setEditable(editable);
            bottomLeft.setEditable(editable);
            bottomRight.setEditable(editable);

            boolean arcOn = screens.isArcOn();

            // updateScreenData sets this text again straight after, and clears it when the row is
            // not editable.
            upperArc.setDetailsText(upperArc.getContext().getResources().getString(arcOn ? R.string.arc_on : R.string.arc_off));

            View.OnClickListener listener = editable ? this : null;
            upper.setOnClickListener(listener);
            upperArc.setOnClickListener(listener);
            topLeft.setOnClickListener(listener);
            topRight.setOnClickListener(listener);
            bottomLeft.setOnClickListener(listener);
            bottomRight.setOnClickListener(listener);
            viewTypeButton.setOnClickListener(listener);
            updateScreenData(true);
        }

        public void setFieldClickedListener(OnFieldClickedListener fieldClickedListener) {
            this.fieldClickedListener = fieldClickedListener;
        }

        public void setScreen(IRideScreenEntity screens) {
            this.screens = screens;
            this.newName = null;
            updateScreenData(false);
        }

        /**
         * The second argument of setSelected is true only for a sole chosen field: TOP_LEFT gives
         * topLeft (true, true) and every other widget (false, false), while NONE gives each widget
         * (true, false); LAYOUT_CHANGE matches no case and leaves all six false.
         */
        public void setSelectedField(Field selectedField, boolean animate) {
            boolean centerSelected = false;
            // false when every field is selected at once
            boolean singleSelection = true;
            boolean topLeftSelected = false;
            boolean topRightSelected = false;
            boolean bottomLeftSelected = false;
            boolean bottomRightSelected = false;
            boolean arcSelected = false;
            switch (selectedField) {
                case CENTER:
                    centerSelected = true;
                    break;
                case ARC:
                    arcSelected = true;
                    break;
                case TOP_LEFT:
                    topLeftSelected = true;
                    break;
                case TOP_RIGHT:
                    topRightSelected = true;
                    break;
                case BOTTOM_LEFT:
                    bottomLeftSelected = true;
                    break;
                case BOTTOM_RIGHT:
                    bottomRightSelected = true;
                    break;
                case NONE:
                    centerSelected = true;
                    singleSelection = false;
                    topLeftSelected = true;
                    topRightSelected = true;
                    bottomLeftSelected = true;
                    bottomRightSelected = true;
                    arcSelected = true;
                    break;
            }
            upper.setSelected(centerSelected, singleSelection && centerSelected, animate);
            upperArc.setSelected(arcSelected, arcSelected && singleSelection, animate);
            topLeft.setSelected(topLeftSelected, topLeftSelected && singleSelection, animate);
            topRight.setSelected(topRightSelected, topRightSelected && singleSelection, animate);
            bottomLeft.setSelected(bottomLeftSelected, bottomLeftSelected && singleSelection, animate);
            bottomRight.setSelected(bottomRightSelected, bottomRightSelected && singleSelection, animate);
        }

        /**
         * A null configuration leaves the widget as it was. A filled slot scans every category and
         * field, comparing tags without regard to case; the loop does not stop on a match, so if
         * several fields share a tag the last one found decides the title, details and icon.
         */
        private void updateFieldText(RideScreenWidget fieldText, String field, RideScreenConfiguration configuration, boolean animate) {
            if (configuration == null)
                return;

            if (field != null && !field.isEmpty()) {
                fieldText.setVisibility(View.VISIBLE);
                String title = "";
                String detailsText = "";
                String iconName = null;
                int iconResource = 0;
                for (RideScreenCategory category : configuration.getCategoriesList()) {
                    for (RideScreenField fieldLoop : category.getFieldsList()) {
                        if (fieldLoop.getTag().equalsIgnoreCase(field)) {
                            // the icon name is matched without its first character
                            iconName = fieldLoop.getIcon().substring(1);
                            // Unknown icon names map to 0, the same value used to clear the image.
                            switch (iconName) {
                                case "rse_heartrate":
                                    iconResource = R.drawable.rse_heartrate;
                                    break;
                                case "rse_time":
                                    iconResource = R.drawable.rse_time;
                                    break;
                                case "rse_speed":
                                    iconResource = R.drawable.rse_speed;
                                    break;
                                case "rse_distance":
                                    iconResource = R.drawable.rse_distance;
                                    break;
                                case "rse_power":
                                    iconResource = R.drawable.rse_power;
                                    break;
                                case "rse_cadence":
                                    iconResource = R.drawable.rse_cadence;
                                    break;
                                case "rse_elevation":
                                    iconResource = R.drawable.rse_elevation;
                                    break;
                                default:
                                    iconResource = 0;
                            }

                            title = fieldLoop.getShortName();
                            detailsText = fieldLoop.getDummyText();

                            fieldText.setTitleText(title);
                            fieldText.setDetailsText(detailsText);
                            fieldText.setImageResourceId(iconResource);
                            fieldText.updateEmptyLabel(animate);
                        }
                    }
                }
            } else {
                // An empty slot clears the title, details and icon, and the widget then updates
                // its empty label.
                fieldText.setDetailsText("");
                fieldText.setTitleText("");
                fieldText.setImageResourceId(0);

                fieldText.updateEmptyLabel(animate);
            }
        }

        public void updateScreenData(final boolean animate) {
            if (adapter != null) {
                // The delete button is hidden when the list holds exactly one screen; a holder
                // without an adapter leaves its visibility unchanged.
                boolean hide = adapter.getScreensList().size() == 1;
                updateViewVisibility(deleteButton, !hide, animate);
            }

            final boolean screenEmpty = isScreenEmpty();
            final boolean arcOn = screens.isArcOn();
            // The arc is shown when it is on or while editing, so it stays reachable for toggling
            // in edit mode.
            final boolean arcVisible = arcOn || editable;

            String topLeft = screens.getTopLeft();
            String bottomLeft = screens.getBottomLeft();
            String topRight = screens.getTopRight();
            String bottomRight = screens.getBottomRight();
            // The configuration is fetched again on each call, and all five slots resolve their
            // labels from it.
            RideScreenConfiguration rideScreensConfiguration = ZalrafenApi.getRideScreensConfiguration(itemView.getContext());
            updateFieldText(this.topLeft, topLeft, rideScreensConfiguration, animate);
            updateFieldText(this.topRight, topRight, rideScreensConfiguration, animate);
            updateFieldText(this.bottomLeft, bottomLeft, rideScreensConfiguration, animate);
            updateFieldText(this.bottomRight, bottomRight, rideScreensConfiguration, animate);
            String center = screens.getCenter();
            updateFieldText(upper, center, rideScreensConfiguration, animate);
            // A pending edited name wins over the stored one, so a refresh after clearEditFocus
            // keeps the typed text until setScreen resets it.
            newName = newName != null ? newName : screens.getName();
            nameEditText.setText(newName);
            viewTypeButton.setText(screens.getLayoutType() == IRideScreenEntity.LayoutType.DOWN ? R.string.lower_view : R.string.upper_view);
            this.nameText.setText(newName);

            this.upperArc.setImageResourceId(arcOn ? R.drawable.svg_ridescreen_arch_on : R.drawable.svg_ridescreen_arch_off);
            if (editable) {
                this.upperArc.setDetailsText(this.upperArc.getContext().getResources().getString(arcOn ? R.string.arc_on : R.string.arc_off));
            } else {
                this.upperArc.setDetailsText("");
            }

            long duration = UIUtils.ANIMATION_DURATION;
            // UP puts both views back at zero offset, DOWN applies the precomputed dp offsets, and
            // any other layout type leaves the current translations alone.
            switch (screens.getLayoutType()) {
                case UP:
                    if (animate) {
                        UIUtils.animate(upperArc).translationY(0).setDuration(duration);
                        UIUtils.animate(upper).translationY(0).setDuration(duration);
                    } else {
                        this.upperArc.setTranslationY(0);
                        this.upper.setTranslationY(0);
                    }
                    break;
                case DOWN:
                    if (animate) {
                        UIUtils.animate(upperArc).translationY(arcTranslationToLower).setDuration(duration);
                        UIUtils.animate(upper).translationY(centerFieldTranslationToLower).setDuration(duration);
                    } else {
                        this.upperArc.setTranslationY(arcTranslationToLower);
                        this.upper.setTranslationY(centerFieldTranslationToLower);
                    }
                    break;
            }

            // Field backgrounds show while editing or when every slot is empty, while the arc
            // background shows only while editing.
            boolean backgroundVisibility = screenEmpty || editable;
            upper.setBackgroundVisible(backgroundVisibility, animate);
            this.topLeft.setBackgroundVisible(backgroundVisibility, animate);
            this.topRight.setBackgroundVisible(backgroundVisibility, animate);
            this.bottomLeft.setBackgroundVisible(backgroundVisibility, animate);
            this.bottomRight.setBackgroundVisible(backgroundVisibility, animate);

            this.upperArc.setBackgroundVisible(editable, animate);

            {
                // A fade-in makes the button VISIBLE first so the alpha change can be seen; a
                // fade-out keeps it VISIBLE until onAnimationEnd sets INVISIBLE.
                final boolean viewTypeIsVisible = editable;
                if (animate){
                    if (viewTypeIsVisible){
                        viewTypeButton.setVisibility(View.VISIBLE);
                    }
                    UIUtils.animate(viewTypeButton).alpha(viewTypeIsVisible?1f:0f).setDuration(UIUtils.ANIMATION_DURATION).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            if (!viewTypeIsVisible){
                                viewTypeButton.setVisibility(View.INVISIBLE);
                            }
                        }
                    });
                }else{
                    viewTypeButton.setAlpha(viewTypeIsVisible?1f:0f);
                    viewTypeButton.setVisibility(viewTypeIsVisible?View.VISIBLE:View.INVISIBLE);
                }
            }
            this.upperArc.setVisible(arcVisible, animate);

            // The name editor follows the same fade pattern; the fade-in passes a null listener,
            // so no end callback hides the field once it appears.
            if (animate) {
                if (editable) {
                    nameEditText.setVisibility(View.VISIBLE);
                    UIUtils.animate(nameEditText).alpha(1f).setDuration(UIUtils.ANIMATION_DURATION).setListener(null);
                } else {
                    UIUtils.animate(nameEditText).alpha(0f).setDuration(UIUtils.ANIMATION_DURATION).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            nameEditText.setVisibility(View.INVISIBLE);
                        }
                    });
                }
            } else {
                // Without animation only visibility is set here, and alpha keeps whatever value it
                // last had.
                nameEditText.setVisibility(editable ? View.VISIBLE : View.INVISIBLE);
            }
        }

        /**
         * Hides the keyboard, clears focus, keeps the soft input hidden for the window, and only
         * then reads the typed text into newName for getNewName and later refreshes.
         */
        public void clearEditFocus(){
            Activity localActivity = activity != null ? activity : adapter.activity;
            InputMethodManager imm = (InputMethodManager) localActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);
            }
            nameEditText.clearFocus();
            localActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            newName = nameEditText.getText().toString();
        }

        /**
         * Without animation, alpha and visibility change at once; with animation the view is shown
         * before fading in, and becomes INVISIBLE only when the fade-out ends, so it keeps its
         * layout space throughout.
         */
        private void updateViewVisibility(final View view, final boolean visible, boolean animate) {
            if (!animate) {
                view.setAlpha(visible? 1f : 0f);
                view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                return;
            }

            if (visible) {
                view.setVisibility(View.VISIBLE);
            }

            UIUtils.animate(view).alpha(visible? 1f : 0f).setDuration(UIUtils.ANIMATION_DURATION).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (!visible) {
                        view.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }
    }

    /**
     * The values sent to OnFieldClickedListener and taken by setSelectedField; LAYOUT_CHANGE comes
     * from the view-type button, and NONE in setSelectedField selects all fields at once.
     */
    public enum Field {
        CENTER,
        TOP_LEFT,
        TOP_RIGHT,
        BOTTOM_LEFT,
        BOTTOM_RIGHT,
        ARC,
        LAYOUT_CHANGE,
        NONE
    }

    /**
     * Called for each tap on a field or the view-type button of an editable row whose holder has
     * this listener set.
     */
    public interface OnFieldClickedListener{
        public void onFieldClicked(Field field);
    }
}
