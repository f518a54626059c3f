/*
 * Shows the user's rides in a swipe-to-refresh list. It pulls updates from the server and from
 * connected glasses through a RideBroadcastReceiver, then reads counts from the rides repository
 * to choose between the list and an empty label. The `filtered` flag switches the adapter between
 * posted rides and rides waiting to upload, and a collapsible bar announces the waiting count and
 * opens that view. onResume registers the receivers, the network listener and a five-second
 * polling runnable, and onPause removes them. Deletion stays on the device for rides not yet
 * uploaded and goes through the server API otherwise.
 */
package com.zalrafen.phone.ride.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zalrafen.phone.ride.BaseFragment;
import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.RidePostActivity;
import com.zalrafen.phone.ride.activities.RouteMapActivity;
import com.zalrafen.phone.ride.adapters.RidesRecyclerAdapter;
import com.zalrafen.phone.ride.bt.service.AndroidBtRfClientChannel;
import com.zalrafen.phone.ride.data.repository.IPostRideEntity;
import com.zalrafen.phone.ride.data.repository.IQueryEnumerator;
import com.zalrafen.phone.ride.data.repository.IRideEntity;
import com.zalrafen.phone.ride.data.repository.couchbase.CouchManager;
import com.zalrafen.phone.ride.managers.ManagerFactory;
import com.zalrafen.phone.ride.receivers.NetworkStateChangedListener;
import com.zalrafen.phone.ride.receivers.RideBroadcastReceiver;
import com.zalrafen.phone.ride.sync.AutomaticDataDownloader;
import com.zalrafen.phone.ride.utils.ZalrafenApi;
import com.zalrafen.phone.ride.utils.PhoneToast;
import com.zalrafen.phone.ride.utils.UIUtils;
import com.zalrafen.phone.ride.widgets.CustomDialog;
import com.zalrafen.phone.ride.widgets.customdialog.CloseButton;

import java.util.List;

public class RidesFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener,
		RadioGroup.OnCheckedChangeListener, RidesRecyclerAdapter.RideOnActionListener,
		RideBroadcastReceiver.RidesListReceivedListener, NetworkStateChangedListener {
	public static final String TAG = RidesFragment.class.getSimpleName();
	public SwipeRefreshLayout swipeRefreshLayout;
	public RecyclerView recyclerView;
	public RidesRecyclerAdapter ridesAdapter;
	public TextView emptyStateLabel;
	public RideBroadcastReceiver rideReceiver;
	public CustomDialog shareRouteDialog;

	/**
	 * True while only rides pending upload are listed. Only toggleUnsyncedRides flips it, and it
	 * drives the empty state, back handling and the status bar.
	 */
	public boolean filtered;
	public CloseButton backButton;
	/**
	 * Target state of the unsynced bar. It is compared with the wanted state so the height
	 * animation runs only when that state changes.
	 */
	public boolean barIsOpened;
	public ViewGroup unsyncedRidesLayout;
	public Button unsyncedRidesDoneButton;
	public TextView unsyncedRidesTextView;
	public TextView titleView;

	/**
	 * The arguments are stored under "id" and "title"; this class does not read them back itself.
	 */
	public static RidesFragment newInstance(int tabId, String tabName) {
		RidesFragment fragment = new RidesFragment();
		Bundle args = new Bundle();
		args.putInt("id", tabId);
		args.putString("title", tabName);
		fragment.setArguments(args);
		return fragment;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_rides, container, false);
		swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
		swipeRefreshLayout.setOnRefreshListener(this);
		emptyStateLabel = view.findViewById(R.id.txtEmptyState);
		recyclerView = view.findViewById(R.id.recyclerViewRoutes);
		FragmentActivity context = getActivity();

		rideReceiver = new RideBroadcastReceiver(context, null);
		// With this listener set, results fetched by the receiver come back through
		// onNewRidesFromGlasses and onNewRidesFromServer.
		rideReceiver.setRidesListListener(this);

		unsyncedRidesLayout = UIUtils.findViewById(view, R.id.layoutUnsyncedDecorator);
		unsyncedRidesDoneButton = UIUtils.findViewById(view, R.id.btnUnsyncedDone);
		unsyncedRidesTextView = UIUtils.findViewById(view, R.id.textUnsynced);
		titleView = UIUtils.findViewById(view, R.id.txtTitleView);
		titleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onHeaderClicked();
			}
		});

		backButton = view.findViewById(R.id.btnBackTop);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});

		configureRecyclerView();

		// One listener serves both the bar and its Done button, so tapping either one flips
		// between all rides and the pending-upload view.
		View.OnClickListener unsyncedRidesOnClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleUnsyncedRides();
			}
		};
		unsyncedRidesLayout.setOnClickListener(unsyncedRidesOnClick);
		unsyncedRidesDoneButton.setOnClickListener(unsyncedRidesOnClick);

		setHeaderEnabled(false, R.string.my_rides, R.color.tabRidesBackground);
		return view;
	}

	/**
	 * Creates ridesAdapter, which onDestroy, toggleUnsyncedRides and internetConnectionChanged use
	 * later. It must run after recyclerView has been found.
	 */
	private void configureRecyclerView() {
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		ridesAdapter = new RidesRecyclerAdapter(getActivity());
		ridesAdapter.setRideOnActionListener(this);
		// Adds a 6dp gap below each row and no side insets.
		recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
			@Override
			public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
				outRect.left = 0;
				outRect.right = 0;
				outRect.bottom = UIUtils.dpToPixels(getActivity(), 6.0f);
			}
		});

		recyclerView.setAdapter(ridesAdapter);
		// Starts unfiltered, which matches the initial false value of `filtered`.
		ridesAdapter.filterByPendingSync(false);
	}

	// Polls rides that are still being processed and reschedules itself while any remain
	public Runnable autoRefreshRunnable = new Runnable() {
		@Override
		public void run() {
			IQueryEnumerator<IRideEntity> enumerator = CouchManager.instance.getRidesRepository().getPendingProcessQuery().run();

			// When no rides are pending, or the fragment is detached, nothing is posted again, so
			// polling stops until the next onResume.
			if (enumerator.getCount() > 0 && getActivity() != null) {
				FragmentActivity activity = getActivity();
				if (activity == null) return;

				for (IRideEntity ride : enumerator) {
					String rideId = ride.getRideId();
					if (rideId == null) continue;

					// The null callback leaves each fetch unhandled here. The onRefresh(false)
					// that follows re-queries the list without error toasts.
					ZalrafenApi.getSingleRide(activity, rideId, null);
				}

				RidesFragment.this.onRefresh(false);
				// Removing before posting leaves at most one queued copy of this runnable.
				mHandler.removeCallbacks(autoRefreshRunnable);
				mHandler.postDelayed(autoRefreshRunnable, 5 * 1000);
			}
		}
	};

	@Override
	public void onCheckedChanged(RadioGroup radioGroup, int i) {

	}

	/**
	 * A swipe gesture counts as user-triggered, so a server failure shows a toast.
	 */
	@Override
	public void onRefresh() {
		onRefresh(true);
	}

	/**
	 * The server query runs only with internet; without it the spinner stops at once. The glasses
	 * query runs separately whenever isConnected() is true. userTriggering only decides whether a
	 * failure shows a toast, and the poller and network callbacks pass false.
	 */
	final void onRefresh(final boolean userTriggering) {
		if (ManagerFactory.networkManager.hasInternetConnection()) {
			rideReceiver.queryRidesFromServer(new ZalrafenApi.RequestCompleted<List<IRideEntity>>() {
				@Override
				public void RequestFailed(String msg) {
					if (userTriggering) {
						PhoneToast.from(getActivity())
								.setMessage(R.string.error_communicating_server)
								.setType(PhoneToast.ERROR).show();
					}
					setRefreshing(false);
				}

				@Override
				public void RequestCompleted(List<IRideEntity> list) {
					// Repository counts may have changed, so the empty state is recomputed after
					// the spinner stops.
					setRefreshing(false);
					updateRecyclerVisibility();
				}
			});
		} else {
			setRefreshing(false);
		}

		if (isConnected()) {
			rideReceiver.queryRidesFromGlasses();
		}
	}


	@Override
	public void onNewRidesFromGlasses(List<IRideEntity> list) {
		// Skipped until onCreateView has found the views.
		if (recyclerView == null) {
			return;
		}
		updateRecyclerVisibility();
	}

	@Override
	public void onNewRidesFromServer() {
		if (recyclerView == null) {
			return;
		}
		updateRecyclerVisibility();
	}

	/**
	 * Callable from any thread. On the main looper it sets the spinner directly; otherwise it
	 * posts the change to the view. Before the layout exists, the call is ignored.
	 */
	private void setRefreshing(final boolean refreshing) {
		if (swipeRefreshLayout == null) {
			return;
		}
		if (Looper.myLooper() == Looper.getMainLooper()) {
			swipeRefreshLayout.setRefreshing(refreshing);
		} else {
			swipeRefreshLayout.post(new Runnable() {
				@Override
				public void run() {
					swipeRefreshLayout.setRefreshing(refreshing);
				}
			});
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		AutomaticDataDownloader.instance.startRidesUpdater();
		ManagerFactory.networkManager.addListener(this);

		// Receivers are registered before the refresh starts, so results delivered through them
		// during this refresh reach the listener.
		if (rideReceiver != null) {
			rideReceiver.registerReceivers();
			onRefresh();
		}
		updateRecyclerVisibility();

		mHandler.removeCallbacks(autoRefreshRunnable);
		// The first poll runs five seconds after resuming.
		mHandler.postDelayed(autoRefreshRunnable, 5 * 1000);
	}

	@Override
	public void onPause() {
		super.onPause();
		ManagerFactory.networkManager.removeListener(this);
		mHandler.removeCallbacks(autoRefreshRunnable);
		rideReceiver.unregisterReceivers();
	}

	/**
	 * Work is deferred to mHandler so callers on any thread can use this method. The activity is
	 * checked again inside the posted method because the fragment may detach in between.
	 */
	private void updateRecyclerVisibility() {
		if (getActivity() == null) {
			return;
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				updateRecyclerVisibilityOnMainThread();
			}
		});
	}

	private void updateRecyclerVisibilityOnMainThread() {
		if (getActivity() == null) {
			return;
		}

		int posted = CouchManager.instance.getRidesRepository().getPostedRidesCount();
		int pending = CouchManager.instance.getRidesRepository().getPendingPostRidesCount();
		// This call can flip `filtered`. Example: filtered=true, pending=0, posted=3 turns
		// filtered off, so noData below is false and the list stays visible.
		updatePendingPostStatusBar(pending);

		setRefreshing(false);
		// Example: filtered=false, posted=0, pending=2 shows the empty label, while the bar still
		// reports 2 rides waiting.
		boolean noData = (filtered && (pending == 0)) || (!filtered && (posted == 0));

		emptyStateLabel.setVisibility(noData ? View.VISIBLE : View.INVISIBLE);
		recyclerView.setVisibility(noData ? View.INVISIBLE : View.VISIBLE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		ridesAdapter.destroy();
	}

	@Override
	public void openMapForRoute(RidesRecyclerAdapter.ViewHolder viewHolder, IRideEntity evsRide) {
		Intent intent = new Intent(getActivity(), RouteMapActivity.class);
		intent.putExtra("rideId", evsRide.getRideId());
		getActivity().startActivity(intent);
		getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	@Override
	public void deleteRide(final RidesRecyclerAdapter.ViewHolder viewHolder, final IRideEntity evsRide) {
		FragmentActivity context = getActivity();
		CustomDialog.Builder builder = new CustomDialog.Builder(context)
				.setTitle(R.string.delete_ride)
				.setMessage(String.format(getResources().getString(R.string.delete_ride_message), evsRide.getRideName()));

		builder.addAction(R.string.delete, CustomDialog.Action.ActionType.WARNING, new CustomDialog.DialogListener() {
			@Override
			public void buttonTapped(CustomDialog dialog, View view) {

				if (evsRide.getStatus() == IRideEntity.Status.UPLOADING || evsRide.getStatus() == IRideEntity.Status.PENDING_UPLOAD) {
					deleteRideLocally(viewHolder, evsRide);
				} else {
					deleteRideOnServer(viewHolder, evsRide);
				}
			}
		});

		builder.addAction(R.string.cancel);
		builder.show();
	}

	/**
	 * Marks the ride DISCARDED and flags its post record as discarded. getOrCreateByRideEntity
	 * means a post record exists to carry that flag even if none existed before.
	 */
	private void deleteRideLocally(RidesRecyclerAdapter.ViewHolder viewHolder, IRideEntity evsRide) {
		evsRide.setStatus(IRideEntity.Status.DISCARDED);
		evsRide.save();
		// the sync skips a ride by its post
		IPostRideEntity postRide = CouchManager.instance.getPostRidesRepository().getOrCreateByRideEntity(evsRide);
		postRide.setDiscarded();
		postRide.save();
		PhoneToast.from(getContext()).setMessage(R.string.ride_deleted_successfully).setType(PhoneToast.INFO).show();
	}

	/**
	 * The outcome is reported by DeleteRideCallback, which refreshes the list on success.
	 */
	private void deleteRideOnServer(RidesRecyclerAdapter.ViewHolder context, IRideEntity evsRide) {
		ZalrafenApi.deleteRide(getContext(), evsRide, new DeleteRideCallback(this));
	}

	@Override
	public void statusChanged(AndroidBtRfClientChannel.eConnectionStatus _connectionStatus, String _desc) {
		if (_connectionStatus == AndroidBtRfClientChannel.eConnectionStatus.Connected)
			rideReceiver.queryRidesFromGlasses();
	}

	@Override
	public void networkConnectionTimedOut(String connectionParameters) {

	}

	@Override
	public void wifiNetworkConnected(String connectionParameters) {

	}

	@Override
	public void wifiNetworkDisconnected(String connectionParameters) {

	}

	@Override
	public void errorAuthenticating(String errorDetails) {

	}

	@Override
	public void internetConnectionChanged(final boolean active, int errorCode) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				ridesAdapter.notifyDataSetChanged();
				if (active) {
					onRefresh(false);
				}
			}
		});
	}

	@Override
	public void syncRideToServer(RidesRecyclerAdapter.ViewHolder viewHolder, IRideEntity rideEntity) {
		Intent intent = new Intent(getActivity(), RidePostActivity.class);
		intent.putExtra("com.zalrafen.phone.RidePostActivity.rideEntityId", rideEntity.getId());
		startActivity(intent);
	}

	@Override
	public void shareRide(RidesRecyclerAdapter.ViewHolder viewHolder, final IRideEntity evsRide) {
		// The dialog is kept in shareRouteDialog so a second tap cannot stack another dialog while
		// one is showing.
		if ((shareRouteDialog != null) && shareRouteDialog.isShowing()) {
			return;
		}

		FragmentActivity context = getActivity();
		CustomDialog.Builder builder = new CustomDialog.Builder(context).
				setMessage(getString(R.string.create_route_from_ride)).
				setTitle(getString(R.string.create_route));
		builder.addAction(R.string.create, new CustomDialog.DialogListener() {
			@Override
			public void buttonTapped(CustomDialog dialog, View view) {
				ZalrafenApi.createRouteFromActivityASync(getActivity(), evsRide.getRideId(), new ZalrafenApi.RequestCompleted<String>() {
					@Override
					public void RequestCompleted(String result) {
						// The request may finish after the fragment detaches, in which case no
						// toast is shown. Otherwise runOnUiThread moves the toast to the main
						// thread from whatever thread the callback ran on.
						final Activity activity = getActivity();
						if (activity == null) return;

						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								PhoneToast.from(activity).setMessage(R.string.create_route_sent).setType(PhoneToast.SUCCESS).show();
							}
						});
					}

					@Override
					public void RequestFailed(String error) {
						final Activity activity = getActivity();
						if (activity == null) return;

						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								PhoneToast.from(activity).setMessage(R.string.create_route_sent_failed).setType(PhoneToast.ERROR).show();
							}
						});
					}
				});
			}
		});


		builder.addAction(R.string.cancel);
		shareRouteDialog = builder.create();
		shareRouteDialog.show();
	}

	@Override
	public boolean onBackPressed() {
		if (filtered) {
			toggleUnsyncedRides();
			return true;
		}
		return false;
	}

	/**
	 * With filtered on and count 0, it leaves filter mode and returns; the toggle's posted update
	 * then calls here again with filtered off. The bar opens only when unfiltered with count>0.
	 * While filtered, the Done button replaces the back button.
	 */
	private void updatePendingPostStatusBar(int count) {
		if ((count == 0) && filtered) {
			toggleUnsyncedRides();
			return;
		}

		boolean shouldOpen = !filtered && (count > 0);

		backButton.setVisibility(filtered ? View.GONE : View.VISIBLE);
		unsyncedRidesDoneButton.setVisibility(filtered ? View.VISIBLE : View.GONE);
		titleView.setText(filtered ? R.string.unsynced_rides_single_line: R.string.my_rides);

		// Counts of 0 and 1 use the single-ride text; a count of 3 fills the plural format with 3.
		if (count > 1) {
			unsyncedRidesTextView.setText(String.format(getResources().getString(R.string.unsynced_rides_description), count));
		} else {
			unsyncedRidesTextView.setText(R.string.unsynced_rides_description_single);
		}
		// Labels and buttons are already updated at this point; the height animates only when the
		// open state changes.
		if (barIsOpened == shouldOpen) {
			return;
		}
		int newHeight = 0;

		barIsOpened = shouldOpen;
		if (barIsOpened) {
			newHeight = UIUtils.dpToPixels(getActivity(), 32.0f);
			unsyncedRidesLayout.setVisibility(View.VISIBLE);
		}
		// Animates from the current layout height to 32dp when opening or 0 when closing. Example:
		// from 0 to 64px, an animated value of 0.5 gives 32px.
		final int originalHeight = unsyncedRidesLayout.getLayoutParams().height;
		final int endHeight = newHeight;
		ValueAnimator animation = ValueAnimator.ofFloat(0, 1);
		animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				float value = (float) valueAnimator.getAnimatedValue();
				ViewGroup.LayoutParams  layoutParams = unsyncedRidesLayout.getLayoutParams();
				layoutParams.height = (int)((endHeight - originalHeight) * value + originalHeight);
				unsyncedRidesLayout.setLayoutParams(layoutParams);
			}
		});
		animation.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// barIsOpened is read again at the end, so if the bar was reopened mid-animation
				// it is not hidden.
				if (!barIsOpened) {
					unsyncedRidesLayout.setVisibility(View.GONE);
				}
			}
		});
		animation.start();
	}

	/**
	 * After flipping the filter, the posted visibility update also re-runs
	 * updatePendingPostStatusBar with the new value.
	 */
	private void toggleUnsyncedRides() {
		filtered = !filtered;
		ridesAdapter.filterByPendingSync(filtered);
		updateRecyclerVisibility();
	}

	@Override
	public void onHeaderClicked() {
		if (recyclerView != null) {
			recyclerView.smoothScrollToPosition(0);
		}
	}
}
