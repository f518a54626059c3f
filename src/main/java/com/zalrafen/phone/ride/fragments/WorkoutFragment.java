/*
 * Shows the user's workouts in a list that a two-button segment switches between workouts on the
 * server and workouts on the glasses. Two live queries from the workout repository are created in
 * onCreateView, then started and listened to in onResume and stopped in onPause, along with a
 * Bluetooth listener for upload and delete results. Query changes, segment switches and finished
 * server fetches all end in updateWorkoutsListData. It recounts both sources, relabels the segment
 * buttons, animates the outdated-workouts status bar and fades the empty-state label. The actions
 * button opens a sheet that sends start or stop commands to the glasses as key-value events.
 */
package com.zalrafen.phone.ride.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zalrafen.phone.ride.BaseFragment;
import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.activities.BaseActivity;
import com.zalrafen.phone.ride.bt.service.AndroidBtManagerService;
import com.zalrafen.phone.ride.bt.service.AndroidBtRfClientChannel;
import com.zalrafen.phone.ride.bt.service.BluetoothEventBus;
import com.zalrafen.phone.ride.data.repository.DataChangedListener;
import com.zalrafen.phone.ride.data.repository.IChangeEvent;
import com.zalrafen.phone.ride.data.repository.ILiveQuery;
import com.zalrafen.phone.ride.data.repository.IWorkoutEntity;
import com.zalrafen.phone.ride.data.repository.IWorkoutRepository;
import com.zalrafen.phone.ride.data.repository.couchbase.CouchManager;
import com.zalrafen.phone.ride.managers.ManagerFactory;
import com.zalrafen.phone.ride.utils.ZalrafenApi;
import com.zalrafen.phone.ride.utils.PhoneToast;
import com.zalrafen.phone.ride.utils.UIUtils;
import com.zalrafen.phone.ride.widgets.CustomDialog;
import com.zalrafen.shared.events.common.KeyValueEvent;
import com.zalrafen.shared.events.fromGlasses.OutMsgType;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.List;

/**
 * Registers itself as the listener for pull-to-refresh, segment changes, Bluetooth results and
 * repository changes, so each of these callbacks may arrive from a different source.
 */
public class WorkoutFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, RadioGroup.OnCheckedChangeListener, BluetoothEventBus.BluetoothDataListener, DataChangedListener<IWorkoutEntity> {

    public static final String TAG = "WorkoutFragment";
    /**
     * TRAIN_INTENT and TRAIN_KEY are used to build the event in sendMessageToGlasses; START_SA and
     * STOP_SA are the message values the action sheet sends.
     */
    public static final String TRAIN_INTENT = "com.zalrafen.train.action";
    public static final String TRAIN_KEY = "train";
    public static final String START_SA = "start_sa";
    public static final String STOP_SA = "stop_sa";

    public RecyclerView recyclerView;
    public SwipeRefreshLayout swipeRefreshLayout;
    public SegmentedGroup segmentedGroup;
    public RadioButton onGlassesItem;
    public RadioButton onServerItem;
    public TextView statusText;
    public View statusbarLayout;
    public View emptyLabel;

    /**
     * In this class this query only triggers changed(); the counts shown come from separate
     * queries run on demand in updateWorkoutsListData.
     */
    public ILiveQuery<IWorkoutEntity> workoutsLiveQuery;
    /**
     * Its row count sets the text of the status bar and whether that bar is open or closed.
     */
    public ILiveQuery<IWorkoutEntity> getWorkoutsRequireUpdateQuery;
    public WorkoutRecyclerAdapter adapter;

    /**
     * Passed to the first server fetch, then cleared at the end of the first onRefresh call
     * whether or not the fetch succeeds.
     */
    public boolean firstTimeLoad = true;
    /**
     * True while the glasses segment is selected; it drives the adapter's filter and the
     * empty-state check.
     */
    public boolean filteredByGlasses;
    public List<String> trainingData;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_training, container, false);

        // The live queries are only created here; they do not run until onResume starts them.
        IWorkoutRepository workoutRepository = CouchManager.instance.getWorkoutRepository();
        workoutsLiveQuery = workoutRepository.getAllViewQuery().toLiveQuery();
        getWorkoutsRequireUpdateQuery = workoutRepository.getWorkoutsRequireUpdateQuery().toLiveQuery();

        recyclerView = view.findViewById(R.id.recyclerView);
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);
        segmentedGroup = view.findViewById(R.id.segAllOnGlasses);
        segmentedGroup.setOnCheckedChangeListener(this);
        onGlassesItem = segmentedGroup.findViewById(R.id.itemOnGlasses);
        onServerItem = segmentedGroup.findViewById(R.id.itemOnServer);
        statusbarLayout = view.findViewById(R.id.layoutStatusBar);
        statusText = UIUtils.findViewById(view, R.id.textStatus);
        emptyLabel = view.findViewById(R.id.txtEmptyState);
        view.findViewById(R.id.btnActions).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionsButtonClicked();
            }
        });

        // Must come before the calls below, because updateWorkoutsListData returns early while the
        // adapter is still null.
        createRecyclerView();

        // Calling the listener directly sets the server filter and fills the segment labels
        // without waiting for a check event; it does not check the button itself.
        onCheckedChanged(segmentedGroup, onServerItem.getId());
        // onResume also calls onRefresh right after this, so that second call runs with
        // firstTimeLoad already false.
        onRefresh();

        setHeaderEnabled(true, R.string.menu_training, R.color.tabTrainingBackground);
        return view;
    }

    /**
     * The sheet offers both actions even when no glasses are connected; it only adds a warning
     * toast and message, and sendMessageToGlasses drops the command in that case.
     */
    private void actionsButtonClicked() {
        FragmentActivity activity = getActivity();
        CustomDialog.Builder builder = new CustomDialog.Builder(activity).asActionSheet().setTitle(R.string.segment_attack);
        // Reads the Bluetooth service status directly, while sendMessageToGlasses relies on
        // isConnected() for its own check.
        boolean connected = getBtService() != null && getBtService().getConnectionStatus() == AndroidBtRfClientChannel.eConnectionStatus.Connected;
        if (!connected) {
            PhoneToast.from(getActivity())
                    .setMessage(R.string.not_connected_to_glasses)
                    .setType(PhoneToast.INFO)
                    .show();
            builder.setMessage(R.string.not_connected_to_glasses_workout_details);
        }
        builder.addAction(R.string.start_segment_attack, new CustomDialog.DialogListener() {
            @Override
            public void buttonTapped(CustomDialog dialog, View view) {
                sendMessageToGlasses(START_SA);
            }
        });
        builder.addAction(R.string.stop_segment_attack, CustomDialog.Action.ActionType.NORMAL, new CustomDialog.DialogListener() {
            @Override
            public void buttonTapped(CustomDialog dialog, View view) {
                sendMessageToGlasses(STOP_SA);
            }
        });
        builder.show();
    }

    private void createRecyclerView() {
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // spacing below each item
        RecyclerView.ItemDecoration itemDecoration = new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.left = 0;
                outRect.right = 0;
                // Leaves a 6dp gap under every item and no side spacing.
                outRect.bottom = UIUtils.dpToPixels(getActivity(), 6.0f);
            }
        };
        recyclerView.addItemDecoration(itemDecoration);
        // The host activity must be a BaseActivity, otherwise this cast throws.
        adapter = new WorkoutRecyclerAdapter((BaseActivity) getActivity());
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onHeaderClicked() {
        // The header can be tapped before the view exists, so a null list is ignored.
        if (recyclerView != null) {
            recyclerView.smoothScrollToPosition(0);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Each query is stopped and unhooked so no change events reach a paused fragment; onResume
        // reverses these steps in the opposite order.
        workoutsLiveQuery.stop();
        workoutsLiveQuery.removeChangeListener(this);
        getWorkoutsRequireUpdateQuery.stop();
        getWorkoutsRequireUpdateQuery.removeChangeListener(this);
        BluetoothEventBus.instance.removeBluetoothDataListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        workoutsLiveQuery.addChangeListener(this);
        workoutsLiveQuery.start();
        getWorkoutsRequireUpdateQuery.addChangeListener(this);
        getWorkoutsRequireUpdateQuery.start();
        // Only these two message types are subscribed, which onDataReceived relies on when it
        // treats every non-upload message as a delete.
        BluetoothEventBus.instance.addBluetoothDataListener(this, OutMsgType.workoutUploadResult, OutMsgType.workoutDeleteResult);
        onRefresh();
    }

    @Override
    public void changed(IChangeEvent<IWorkoutEntity> event) {
        // Change events may come from another thread, so the list update is posted to mHandler
        // instead of touching views here.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                updateWorkoutsListData();
            }
        });
    }

    @Override
    public void onRefresh() {
        // The glasses request is sent without a callback here; only the server request below ends
        // the refresh spinner.
        if (isConnected()) {
            ManagerFactory.glassesManager.getWorkoutsListFromGlasses(getContext());
        }

        if (ManagerFactory.networkManager.hasInternetConnection()) {
            // get workouts from server
            ZalrafenApi.getWorkoutsFromServerAsync(getContext(), new ZalrafenApi.RequestCompleted<List<String>>() {
                @Override
                public void RequestFailed(String reason) {
                    PhoneToast.from(getActivity())
                            .setMessage(R.string.error_communicating_server)
                            .setType(PhoneToast.ERROR)
                            .show();
                    View rootView = getView();
                    // The fragment's view may already be gone when the request returns, so the
                    // spinner is only reset while the view still exists.
                    if (rootView == null) return;
                    rootView.post(new Runnable() {
                        @Override
                        public void run() {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    });
                }

                @Override
                public void RequestCompleted(List<String> result) {
                    // Reads the filter again from the checked segment, because the user may have
                    // switched segments while the request was running.
                    filteredByGlasses = segmentedGroup.getCheckedRadioButtonId() == R.id.itemOnGlasses;
                    View rootView = getView();
                    if (rootView == null) return;
                    rootView.post(new Runnable() {
                        @Override
                        public void run() {
                            swipeRefreshLayout.setRefreshing(false);
                            updateWorkoutsListData();
                        }
                    });
                }
            }, firstTimeLoad);
        } else {
            // Without internet the spinner stops at once, even if a glasses request was just sent.
            swipeRefreshLayout.setRefreshing(false);
        }

        firstTimeLoad = false;
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        // The second argument is the id of the checked button, so any id other than the glasses
        // item selects the server list.
        filteredByGlasses = i == R.id.itemOnGlasses;
        updateWorkoutsListData();
    }

    /**
     * Shows the status bar when the count is above zero and animates its height between 0 and
     * 28dp. A count of 1 uses the singular string; other counts are formatted in, such as 3.
     */
    private void updateStatusBarSize(int workoutsOutdatedCount) {
        final boolean opened = workoutsOutdatedCount > 0;

        if (opened) {
            if (workoutsOutdatedCount != 1) {
                statusText.setText(String.format(getResources().getString(R.string.workouts_out_dated), workoutsOutdatedCount));
            } else {
                statusText.setText(getResources().getString(R.string.workouts_one_out_dated));
            }

            statusbarLayout.setVisibility(View.VISIBLE);
        }

        // hides the status bar once it is fully collapsed
        final AnimatorListenerAdapter mAnimatorListener = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // A collapsing bar is set to GONE only after its height reaches 0, so the shrink
                // stays visible.
                if (!opened) {
                    statusbarLayout.setVisibility(View.GONE);
                }
            }
        };
        final int height = opened ? UIUtils.dpToPixels(getActivity(), 28.0f) : 0;
        final int originalHeight = statusbarLayout.getLayoutParams().height;
        // When the height is already at its target, the end listener runs directly, so a closed
        // bar is still hidden without animating.
        if (originalHeight == height) {
            mAnimatorListener.onAnimationEnd(null);
            return;
        }

        ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = statusbarLayout.getLayoutParams();
                // Moves linearly from the start height to the target; for example, going from 0 to
                // 56px (28dp at density 2), a value of 0.5 gives 28px.
                layoutParams.height = (int) ((height - originalHeight) * value + originalHeight);
                statusbarLayout.setLayoutParams(layoutParams);
            }
        });
        animator.addListener(mAnimatorListener);
        animator.start();
    }

    private void updateWorkoutsListData() {
        Activity activity = getActivity();
        // Returns early before the adapter is created or after the fragment has left its activity.
        if (adapter == null || activity == null) return;

        // update workouts needs update label
        updateStatusBarSize(getWorkoutsRequireUpdateQuery.getRows().getCount());

        // Both counts come from queries run synchronously on each update, then appended to the
        // labels, such as " (5)".
        int serverRowsCount = CouchManager.instance.getWorkoutRepository().getWorkoutsOnServerQuery().run().getCount();
        String serverSizeAppendix = " (" + serverRowsCount + ")";
        int glassesRowsCount = CouchManager.instance.getWorkoutRepository().getWorkoutsOnGlassesQuery().run().getCount();
        String glassesSizeAppendix = " (" + glassesRowsCount + ")";
        adapter.setFilteredByGlasses(filteredByGlasses);
        onServerItem.setText(activity.getResources().getString(R.string.my_workouts) + serverSizeAppendix);
        onGlassesItem.setText(activity.getResources().getString(R.string.on_glasses) + glassesSizeAppendix);

        swipeRefreshLayout.setRefreshing(false);

        // The empty label depends only on the count for the selected segment.
        final boolean emptyVisible = (filteredByGlasses && glassesRowsCount == 0) || (!filteredByGlasses && serverRowsCount == 0);
        if (emptyVisible) {
            // Made visible before the fade-in so the alpha change can be seen; after a fade-out it
            // becomes INVISIBLE, which keeps its layout space.
            emptyLabel.setVisibility(View.VISIBLE);
        }
        UIUtils.animate(emptyLabel)
                .alpha(emptyVisible ? 1.0f : 0.0f)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (!emptyVisible) {
                            emptyLabel.setVisibility(View.INVISIBLE);
                        }
                    }
                });
    }

    @Override
    public void onDataReceived(OutMsgType msgType, byte[] byteUuid, byte[] data) {
        // Any message that is not an upload result is reported as a delete; the listener
        // registered in onResume limits messages to these two types.
        if (msgType == OutMsgType.workoutUploadResult) {
            PhoneToast.from(getActivity())
                    .setMessage(R.string.workout_uploaded_successfully)
                    .setType(PhoneToast.SUCCESS)
                    .show();

        } else {
            PhoneToast.from(getActivity())
                    .setMessage(R.string.workout_removed_successfully)
                    .setType(PhoneToast.SUCCESS)
                    .show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The adapter is released here rather than in onPause, so it lasts across pause and
        // resume.
        adapter.destroy();
    }

    public void sendMessageToGlasses(String message) {
        // Commands are dropped without notice when isConnected() is false.
        if (!isConnected()) return;
        // The event is built from TRAIN_INTENT, TRAIN_KEY and the given START_SA or STOP_SA value.
        KeyValueEvent sAEvent = new KeyValueEvent(TRAIN_INTENT, TRAIN_KEY, message, "com.zalrafen.cyclingtrainer");
        AndroidBtManagerService.sendMessageToGlasses(getActivity(), sAEvent);
    }
}
