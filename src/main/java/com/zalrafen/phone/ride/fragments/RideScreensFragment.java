/*
 * Shows the user's ride screens as a reorderable list and lets them add, edit and delete screens,
 * pushing changes to the server and the glasses. onCreateView builds the list, the header buttons
 * and an editor overlay; the add button or a row tap enters editing through setEditingMode, which
 * fades the buttons and slides the other visible rows away while the editor takes the chosen row.
 * Leaving the editor, deleting and reordering all go through sendRideScreensToServer, which first
 * sets a pending-sync preference flag. Swipe-to-refresh fetches screens from the server only while
 * that flag is unset, and applies the result on the main thread.
 */
package com.zalrafen.phone.ride.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalrafen.phone.ride.BaseFragment;
import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.adapters.RecyclerDragTouchCallback;
import com.zalrafen.phone.ride.adapters.RideScreensRecyclerAdapter;
import com.zalrafen.phone.ride.data.repository.IRideScreenEntity;
import com.zalrafen.phone.ride.data.repository.couchbase.CouchManager;
import com.zalrafen.phone.ride.managers.EvsPhonePreferencesManager;
import com.zalrafen.phone.ride.managers.ManagerFactory;
import com.zalrafen.phone.ride.managers.PhoneLog;
import com.zalrafen.phone.ride.utils.Callback;
import com.zalrafen.phone.ride.utils.ZalrafenApi;
import com.zalrafen.phone.ride.utils.PhoneToast;
import com.zalrafen.phone.ride.utils.UIUtils;
import com.zalrafen.phone.ride.widgets.CustomDialog;
import com.zalrafen.phone.ride.widgets.customdialog.CloseButton;
import com.zalrafen.shared.data.userdata.Screens;

import java.util.List;

/**
 * designed to handle the logic of the ride screens
 */

public class RideScreensFragment extends BaseFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener,
        RideScreensRecyclerAdapter.OnScreensChangeListener, RideScreensFragmentEditor.OnScreenEditListener {

    /**
     * Log tag passed to every PhoneLog.d call in this class.
     */
    public static final String TAG = "RideScreensFragment";
    //region view data members
    public RecyclerView recyclerView;
    public SwipeRefreshLayout swipeRefreshLayout;
    public RideScreensRecyclerAdapter adapter;
    public RideScreensFragmentEditor editor;
    public LinearLayoutManager layoutManager;
    public Button doneButton;
    public ImageButton addButton;
    public CloseButton closeButton;
    //endregion

    public TextView subtitlesView;


    /**
     * Bound to the main looper in onCreateView so that the server callbacks in onRefresh can touch
     * views on the UI thread.
     */
    public Handler handler;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        handler = new Handler(Looper.getMainLooper());

        View v = inflater.inflate(R.layout.fragment_ride_screens, container, false);

        // init screens recycler
        recyclerView = (RecyclerView) UIUtils.findViewById(v, R.id.recyclerView);

        // init swipe to refresh
        swipeRefreshLayout = (SwipeRefreshLayout) UIUtils.findViewById(v, R.id.swipeRefreshLayout);
        // The fragment itself handles the pull gesture in onRefresh.
        swipeRefreshLayout.setOnRefreshListener(this);

        // setting header and getting subtitles for updating
        setHeaderEnabled(false, R.string.ride_screens, R.color.tabRideScreensBackground);
        // Kept as a field because updateScreensSubtitle rewrites it after every add, delete and
        // refresh.
        subtitlesView = (TextView) UIUtils.findViewById(v, R.id.txtSubtitle);

        // handling the screens recycler
        createRecyclerView();


        // init buttons
        doneButton = (Button) UIUtils.findViewById(v, R.id.btnDone);
        addButton = (ImageButton) UIUtils.findViewById(v, R.id.btnAdd);
        closeButton = (CloseButton) UIUtils.findViewById(v, R.id.btnBackTop);
        closeButton.setOnClickListener(this);
        doneButton.setOnClickListener(this);
        addButton.setOnClickListener(this);
        // The done button starts hidden and fully transparent; setEditingMode makes it visible and
        // fades it from alpha 0 to 1.
        doneButton.setVisibility(View.INVISIBLE);
        doneButton.setAlpha(0);


        // first adjusting subtitle
        updateScreensSubtitle();

        // Creating editor
        editor = new RideScreensFragmentEditor(getActivity(), (ViewGroup) v);
        // The editor reports edits back through onScreenEdited, which pushes the screens to the
        // server and glasses.
        editor.setOnScreenEditedListener(this);

        return v;
    }

    //region Adapter setup

    private void createRecyclerView() {

        // use a linear layoutManager and an adapter
        recyclerView.setHasFixedSize(true);

        // Kept as a field because setEditingMode asks it for the first and last visible positions.
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        adapter = new RideScreensRecyclerAdapter(getActivity());

        // set the touch callback (for moving the items)
        RecyclerDragTouchCallback callback = new RecyclerDragTouchCallback(adapter);
        // Drag support for reordering; the same helper is also handed to the adapter at
        // setTouchHelper below.
        ItemTouchHelper helper = new ItemTouchHelper(callback);
        helper.attachToRecyclerView(recyclerView);


        // leaving space at the bottom
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Offsets can be requested while the fragment has no activity; the method then
                // returns without setting any offset.
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }

                outRect.left = 0;
                outRect.right = 0;
                // A 6 dp gap under every row, converted to pixels for the current screen density.
                outRect.bottom = UIUtils.dpToPixels(activity, 6);
            }
        });


        adapter.setTouchHelper(helper);
        adapter.setOnScreensChangeListener(this);
        // The adapter is attached last, after its touch helper and change listener are in place.
        recyclerView.setAdapter(adapter);
    }

    //endregion

    //region Header

    private void updateScreensSubtitle() {

        // Skipped when detached because the resource lookup below needs the activity.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Getting count
        int count = CouchManager.instance.getRideScreensRepository().getAllViewsCount();
        PhoneLog.d(activity, TAG, "updating subtitles for capacity " + count, null);

        // The count comes from the repository and the limit from the app configuration; with 3
        // stored screens and a limit of 5 the using_screens string is filled with "3" and "5".
        int max = ManagerFactory.appConfiguration.getMaxRideScreens();

        // setting the subtitle according to the count
        subtitlesView.setText(String.format(activity.getResources().getString(R.string.using_screens), "" + count, "" + max));
    }

    //endregion

    //region Editor logic

    private void closeEditor() {
        // Ending editing with the editor's current row reverses that row's animations, then the
        // whole screen list is synced.
        setEditingMode(false, editor.getRowViewHolder());
        sendRideScreensToServer();
    }

    /**
     * close editor on back pressed
     */
    @Override
    public boolean onBackPressed() {
        // While editing, back is offered to the editor first and closes the editor only if the
        // editor does not consume it; either way the fragment consumes back. Outside editing,
        // false lets the host handle it.
        if (editor.isEditing()) {
            if(!editor.onBackPressed())
                closeEditor();
            return true;
        }
        return false;
    }

    /**
     * The limit is checked against the adapter's list size; with a limit of 5 and 5 screens
     * listed, a dialog is shown and nothing is created.
     */
    private void addNewScreen() {

        // checking currently created screens
        if (adapter.getScreensList().size() >= ManagerFactory.appConfiguration.getMaxRideScreens()) {
            // max number of screens reached
            Activity activity = getActivity();
            CustomDialog.Builder builder = new CustomDialog.Builder(activity).setTitle(R.string.add_new_screen).setMessage(R.string.max_screens_reached);
            builder.addAction(R.string.ok);
            builder.show();
            return;
        }

        // creating an empty screen and entering editing mode
        IRideScreenEntity screen = CouchManager.instance.getRideScreensRepository().newEntity();
        editor.setScreen(screen);
        adapter.itemsChanged();
        updateScreensSubtitle();

        // updating the screens recycler accordingly
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                // Run after a 100 ms delay so the list can lay out the new row; the new screen is
                // taken to be the last adapter position.
                int count = adapter.getItemCount();

                if (count == 2) {
                    // changing first element because of the default screens
                    RideScreensRecyclerAdapter.ViewHolder viewHolder = (RideScreensRecyclerAdapter.ViewHolder) recyclerView.findViewHolderForAdapterPosition(0);
                    viewHolder.updateScreenData(true);
                }

                // If the new last row is on screen, editing starts on it; otherwise the editor
                // starts with no row and scrollToNewItem attaches one after scrolling.
                RideScreensRecyclerAdapter.ViewHolder viewHolder = (RideScreensRecyclerAdapter.ViewHolder) recyclerView.findViewHolderForAdapterPosition(count - 1);
                PhoneLog.d(getActivity(), TAG, "AddNewScreen - Post delayed count=" + count, null);
                if (viewHolder != null) {
                    PhoneLog.d(getActivity(), TAG, "AddNewScreen - Found view holder for position", null);
                    setEditingMode(true, viewHolder);
                } else {
                    // Item is no longer visible. scroll to it
                    PhoneLog.d(getActivity(), TAG, "AddNewScreen - No viewHolder found", null);
                    setEditingMode(true, null);
                    scrollToNewItem();
                }
            }
        }, 100);
    }

    /**
     * Entering editing needs a ride screens configuration; without one an error toast is shown and
     * nothing changes. Leaving editing skips this check.
     */
    private void setEditingMode(boolean isEditing, RideScreensRecyclerAdapter.ViewHolder rowHolder) {

        // checking the config
        if (isEditing && (ZalrafenApi.getRideScreensConfiguration(getActivity()) == null)) {
            // activating the toast
            PhoneToast.from(getActivity()).setMessage(R.string.no_screens_configuration).setType(PhoneToast.ERROR).show();
            return;
        }

        // Captured before the editor starts, so the loop below walks the rows visible at the
        // moment of the switch.
        int firstVisible = layoutManager.findFirstVisibleItemPosition();
        int lastVisible = layoutManager.findLastVisibleItemPosition();

        // ---------- Showing/Hiding buttons ---------
        closeButton.setVisibility(View.VISIBLE);
        // Both buttons are made visible so their fades can be seen; their final visibility is set
        // when the add button's fade ends.
        addButton.setVisibility(View.VISIBLE);

        if (isEditing) {
            doneButton.setVisibility(View.VISIBLE);
            doneButton.setAlpha(0);
        }

        // Only the add button's animation carries this listener. It reads editor.isEditing() when
        // the fade ends rather than the isEditing argument, so the buttons match the editor's
        // state at that moment.
        AnimatorListenerAdapter listenerAdapter = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {

                if (editor.isEditing()) {
                    doneButton.setVisibility(View.VISIBLE);
                    addButton.setVisibility(View.INVISIBLE);
                    closeButton.setVisibility(View.INVISIBLE);
                } else {
                    doneButton.setVisibility(View.INVISIBLE);
                    addButton.setVisibility(View.VISIBLE);
                    addButton.setAlpha(1.0f);
                    closeButton.setVisibility(View.VISIBLE);
                }
            }
        };
        UIUtils.animate(doneButton)
                .alpha(isEditing ? 1 : 0)
                .setDuration(UIUtils.ANIMATION_DURATION)
                .setListener(null);
        UIUtils.animate(closeButton)
                .alpha(isEditing ? 0 : 1)
                .setDuration(UIUtils.ANIMATION_DURATION)
                .setListener(null);
        UIUtils.animate(addButton)
                .alpha(isEditing ? 0 : 1)
                .setDuration(UIUtils.ANIMATION_DURATION)
                .setListener(listenerAdapter);


        // ---------- Entering/Exiting editing mode ----------
        int translation = 0;

        if (isEditing) {
            // startEditing returns the vertical distance used below to shift the rows above the
            // edited one.
            translation = editor.startEditing(rowHolder);
            PhoneLog.d(getActivity(), TAG, "Start editing with translation of " + translation + " (" + (rowHolder != null ? "Got" : "No") + " ViewHolder)", null);
            if (rowHolder != null) {
                // The edited row stays hidden while the editor is shown; the end listener below
                // never makes it visible during editing.
                rowHolder.itemView.setVisibility(View.INVISIBLE);
            }
        } else {
            editor.endEditing();
        }

        DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();

        // Moving all visible and relevant views up or down
        // Showing / Hiding them too
        if (rowHolder == null) {
            // With no row (new screen off screen) the rows are not moved; the editor gets a row
            // later in updateEditorsViewHolder.
            return;
        }

        for (int pos = firstVisible; pos <= lastVisible; ++pos) {

            RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(pos);

            if (viewHolder == null) {
                continue;
            }

            // Compared by adapter position, so the selected row is found even if its holder object
            // differs.
            final boolean selectedViewHolder = pos == rowHolder.getAdapterPosition();

            // calculate translation of the views
            int currentTrans = 0;

            if (isEditing) {
                int itemHeight = rowHolder.itemView.getMeasuredHeight();
                // Rows above the edited one move up by translation; the others move down to
                // heightPixels - translation - itemHeight. With a 1920 px screen, translation 300
                // and a 200 px row, rows below shift down 1420 px. Leaving editing uses 0,
                // returning every row to its place.
                currentTrans = pos < rowHolder.getAdapterPosition() ? -translation : metrics.heightPixels - translation - itemHeight;
            }

            PhoneLog.d(getActivity(), TAG, "Moving ViewHolder " + pos + " To position=" + currentTrans, null);
            final RecyclerView.ViewHolder finalViewHolder = viewHolder;


            UIUtils.animate(viewHolder.itemView)
                    .alpha(isEditing ? 0 : 1)
                    .translationY(currentTrans)
                    .setInterpolator(UIUtils.linearInterpolator)
                    .setDuration(UIUtils.ANIMATION_DURATION)
                    .setListener(new AnimatorListenerAdapter() {

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // After the slide, every row is made visible except the edited row
                            // while editing; leaving editing thus restores the row hidden above.
                            if (!selectedViewHolder || !isEditing)
                                finalViewHolder.itemView.setVisibility(View.VISIBLE);
                        }
                    });
        }
    }

    /**
     * Waits one and a half animation durations so the editing animations finish before scrolling
     * to the last screen.
     */
    private void scrollToNewItem() {

        PhoneLog.d(getActivity(), TAG, "scrollToNewItem item is not visible", null);

        // scroll to position
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerView.scrollToPosition(adapter.getScreensList().size() - 1);
                updateEditorsViewHolder();
            }
        }, (long) (UIUtils.ANIMATION_DURATION * 1.5f));
    }

    private void updateEditorsViewHolder() {

        // A further 50 ms lets the scroll lay out the last row before its holder is looked up.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                int position = adapter.getScreensList().size() - 1;
                RideScreensRecyclerAdapter.ViewHolder viewHolder = (RideScreensRecyclerAdapter.ViewHolder) recyclerView.findViewHolderForAdapterPosition(position);

                // If editing ended meanwhile or the row is still not laid out, the editor keeps no
                // row.
                if (editor.isEditing() && viewHolder != null) {
                    // found view holder, set as current
                    viewHolder.itemView.setVisibility(View.INVISIBLE);

                    PhoneLog.d(getActivity(), TAG, "Setting editor view holder after scrolling to position=" + position, null);
                    editor.setRowViewHolder(viewHolder);
                }
            }
        }, 50);
    }

    @Override
    public void onClick(View v) {

        // Done always closes the editor; add and back are ignored while editing.
        switch (v.getId()) {
            case R.id.btnDone:
                closeEditor();
                break;
            case R.id.btnAdd:

                if (!editor.isEditing()) {
                    addNewScreen();
                }
                break;

            case R.id.btnBackTop:
                if (!editor.isEditing()) {
                    getActivity().onBackPressed();
                }
                break;
        }
    }

    @Override
    public void onHeaderClicked() {
        // recyclerView is only assigned in onCreateView, so a header click before that does
        // nothing.
        if (recyclerView != null)
            recyclerView.smoothScrollToPosition(0);
    }

    @Override
    public void onRowClicked(RideScreensRecyclerAdapter.ViewHolder viewHolder) {
        // Taps are ignored while editing, so only one row is edited at a time.
        if (editor.isEditing())
            return;

        setEditingMode(true, viewHolder);
    }

    @Override
    public void onScreenDeleted(RideScreensRecyclerAdapter.ViewHolder viewHolder) {

        // removing from list
        CouchManager.instance.getRideScreensRepository().delete(viewHolder.getScreen());
        adapter.itemRemoved(viewHolder.getAdapterPosition());

        // When one row remains it is refreshed with the same true flag used when a second screen
        // is added.
        if (adapter.getItemCount() == 1) {
            // changing first element because of the default screens
            RideScreensRecyclerAdapter.ViewHolder vh = (RideScreensRecyclerAdapter.ViewHolder) recyclerView.findViewHolderForAdapterPosition(0);
            vh.updateScreenData(true);
        }

        updateScreensSubtitle();
        sendRideScreensToServer();
    }

    //endregion

    //region Syncing with server

    private void sendRideScreensToServer() {

        // Set before pushing; onRefresh refuses to fetch from the server while this flag is set,
        // so local changes are not replaced by server data.
        EvsPhonePreferencesManager.getInstance().putBoolean(EvsPhonePreferencesManager.Keys.RIDE_SCREENS_REQUIRE_TO_SYNC, true);
        // Reuses the edit handler to push; it does not read its argument.
        onScreenEdited(null);
    }

    @Override
    public void onScreenEdited(IRideScreenEntity screens) {

        Activity activity = getActivity();
        // Pushes the repository's full server-form list, not just the edited screen, then sends
        // the updated profile to the glasses.
        ZalrafenApi.updateProfileWithRideScreens(activity, CouchManager.instance.getRideScreensRepository().getServerScreensList());
        ZalrafenApi.sendUserProfileToGlasses(activity);
    }

    @Override
    public void onScreensReordered()
    {
        // A finished drag reorder is synced like any other change.
        sendRideScreensToServer();
    }

    @Override
    public void onRefresh() {

        // With local changes still pending, the spinner is stopped and no fetch is made.
        if (EvsPhonePreferencesManager.getInstance().getBoolean(EvsPhonePreferencesManager.Keys.RIDE_SCREENS_REQUIRE_TO_SYNC, false)) {
            // waiting for past updates
            swipeRefreshLayout.setRefreshing(false);
            return;
        }

        ZalrafenApi.getRideScreensFromServerAsync(new Callback<List<Screens>>() {
            @Override
            public void onError(int error, Exception e) {

                // refresh failed, notifying the user
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        PhoneToast.from(getActivity()).setMessage(R.string.screens_refresh_failed).setType(PhoneToast.ERROR).show();
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
            }


            @Override
            public void onSuccess(List<Screens> data) {

                // success getting the list of screens, updating
                handler.post(new Runnable() {

                    @Override
                    public void run() {

                        // The fragment may have lost its activity by the time the result arrives;
                        // then nothing is updated, including the spinner.
                        if (getActivity() == null) {
                            return;
                        }

                        // now updating the adapter
                        updateScreensSubtitle();
                        // The subtitle count is reread from the repository and the adapter is told
                        // its items changed before the spinner stops.
                        adapter.itemsChanged();

                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
            }
        });
    }

    //endregion


}
