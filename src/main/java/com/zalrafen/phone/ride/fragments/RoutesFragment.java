/*
 * Shows the user's routes in a list that can be filtered to all routes or only routes on the
 * glasses, and lets each row be deleted, shared, opened on a map, uploaded to the glasses or
 * removed from them. onCreateView builds the views, creates the RoutesReceiver and the live query,
 * and starts a first refresh. A refresh downloads routes from the server through the receiver and
 * asks connected glasses for their route list over Bluetooth. Receiver callbacks, Bluetooth
 * results and live-query changes all end in updateRecyclerVisibility, which recounts the routes in
 * the repository. onResume and onPause attach and detach the same listeners in mirrored order, so
 * onCreateView must run before onResume.
 */
package com.zalrafen.phone.ride.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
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
import com.zalrafen.phone.ride.activities.RouteMapActivity;
import com.zalrafen.phone.ride.adapters.RoutesRecyclerAdapter;
import com.zalrafen.phone.ride.bt.service.AndroidBtManagerService;
import com.zalrafen.phone.ride.bt.service.AndroidBtRfClientChannel;
import com.zalrafen.phone.ride.bt.service.BluetoothEventBus;
import com.zalrafen.phone.ride.bt.service.IGlassesService;
import com.zalrafen.phone.ride.data.MapData;
import com.zalrafen.phone.ride.data.repository.DataChangedListener;
import com.zalrafen.phone.ride.data.repository.IChangeEvent;
import com.zalrafen.phone.ride.data.repository.ILiveQuery;
import com.zalrafen.phone.ride.data.repository.IRouteEntity;
import com.zalrafen.phone.ride.data.repository.couchbase.CouchManager;
import com.zalrafen.phone.ride.managers.ManagerFactory;
import com.zalrafen.phone.ride.managers.PhoneLog;
import com.zalrafen.phone.ride.receivers.DownloadState;
import com.zalrafen.phone.ride.receivers.RoutesReceiver;
import com.zalrafen.phone.ride.sync.AutomaticDataDownloader;
import com.zalrafen.phone.ride.utils.ZalrafenApi;
import com.zalrafen.phone.ride.utils.FileUtils;
import com.zalrafen.phone.ride.utils.PhoneToast;
import com.zalrafen.phone.ride.utils.Res;
import com.zalrafen.phone.ride.utils.UIUtils;
import com.zalrafen.phone.ride.utils.analytics.PhoneGAAction;
import com.zalrafen.phone.ride.utils.analytics.PhoneGACategory;
import com.zalrafen.phone.ride.utils.analytics.PhoneGALabel;
import com.zalrafen.phone.ride.utils.analytics.PhoneGAManager;
import com.zalrafen.phone.ride.widgets.CustomDialog;
import com.zalrafen.shared.events.fromGlasses.EvsOutMsg;
import com.zalrafen.shared.events.fromGlasses.OutMsgType;
import com.zalrafen.shared.events.toGlasses.RoutesRequestEvent;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.io.File;
import java.util.ArrayList;

/**
 * One instance serves as listener for the segment group, the swipe layout, the routes receiver,
 * the Bluetooth event bus and the live query.
 */
public class RoutesFragment extends BaseFragment
        implements RadioGroup.OnCheckedChangeListener,
        BluetoothEventBus.BluetoothDataListener,
        SwipeRefreshLayout.OnRefreshListener,
        RoutesReceiver.ReceivedListener,
        DataChangedListener<IRouteEntity>
{
	/* ============================== Constants & Enums =============================== */

	public static final String TAG = "PhoneRoutes";

	/* ================================== Properties ================================== */
	public RoutesReceiver              routesReceiver;
	/**
	 * Created in configureRecyclerView and null before it; downloadRouteData and onDestroy
	 * dereference it without a check.
	 */
	public RoutesRecyclerAdapter       routesAdapter;
	/**
	 * True when the on-glasses segment is checked; it picks which count decides the empty state
	 * and which data source the adapter shows. It starts false, matching allItem being checked in
	 * onCreateView.
	 */
	public boolean                     glassesFilter;

	public SwipeRefreshLayout          swipeRefreshLayout;
	public TextView                    emptyStateLabel;
	public RecyclerView                recyclerView;
	/**
	 * Their text is rewritten with route counts on every updateRecyclerVisibility call.
	 */
	public RadioButton                 allItem, glassesItem;

	/* ================================= Public Methods =============================== */

	public static RoutesFragment newInstance(int sectionNumber, String title) {
		// Stores the section number under "id" and the title under "title" in the arguments, which
		// the framework keeps when it recreates the fragment.
		RoutesFragment fragment = new RoutesFragment();
		Bundle args = new Bundle();
		args.putInt("id", sectionNumber);
		args.putString("title", title);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The framework recreates fragments through this public no-argument constructor.
	 */
	public RoutesFragment() {
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_routes, container, false);

		swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
		swipeRefreshLayout.setOnRefreshListener(this);
		emptyStateLabel = (TextView) view.findViewById(R.id.txtEmptyState);
		recyclerView = (RecyclerView) view.findViewById(R.id.recyclerViewRoutes);

		SegmentedGroup segmentedGroup = (SegmentedGroup) view.findViewById(R.id.segAllOnGlasses);
		segmentedGroup.setTintColor(getResources().getColor(R.color.tabRoutesBackground));
		segmentedGroup.setOnCheckedChangeListener(this);
		allItem = (RadioButton) segmentedGroup.findViewById(R.id.itemAll);
		glassesItem = (RadioButton) segmentedGroup.findViewById(R.id.itemOnGlasses);
		// Checking this goes through the group listener set above, but routesAdapter is still null
		// at this point, so updateSegmentSelectedItem returns early and glassesFilter stays false.
		allItem.setChecked(true);


		FragmentActivity activity = getActivity();

		// A new receiver is made for each view; onResume and onPause register and unregister it.
		routesReceiver = new RoutesReceiver(activity);
		routesReceiver.setRoutesListener(RoutesFragment.this);

		// Must come after routesReceiver is assigned, because onRefresh calls
		// downloadRoutesFromServer on it.
		onRefresh(); // initial request for routes
		configureRecyclerView();
		setHeaderEnabled(true, R.string.menu_routes, R.color.tabRoutesBackground);

		// onResume and onPause use this query without a null check, so it has to be set here
		// first.
		onGlassesLiveQuery = CouchManager.instance.getRoutesRepository().getAllRoutesOnGlassesQuery().toLiveQuery();

		return view;
	}

	@Override
	public void onHeaderClicked() {
		if (recyclerView != null)
			recyclerView.smoothScrollToPosition(0);
	}

	/**
	 * Reads both counts from the repository, not from the adapter. Example: glassesFilter true, 3
	 * routes on glasses, 10 active routes: the list shows, and the labels get " (10)" and " (3)"
	 * appended. A count of zero leaves its label bare, and if that count is the visible one, the
	 * empty-state text replaces the list.
	 */
	private void updateRecyclerVisibility() {
		// getResources needs an attached fragment, so the method does nothing once the activity is
		// gone.
		if (getActivity() == null) return;

		int routesOnGlasses = CouchManager.instance.getRoutesRepository().getRoutesOnGlassesCount();
		int allRoutes = CouchManager.instance.getRoutesRepository().getAllActiveRoutesCount();

		int visibleRoutes = 0;
		if(glassesFilter)
			visibleRoutes = routesOnGlasses;
		else
			visibleRoutes = allRoutes;

		emptyStateLabel.setVisibility((visibleRoutes == 0 ? View.VISIBLE : View.INVISIBLE));
		recyclerView.setVisibility((visibleRoutes == 0 ? View.INVISIBLE : View.VISIBLE));

		String allRoutesLabel = getResources().getString(R.string.my_routes);
		if (allRoutes > 0)
			allRoutesLabel += " (" + allRoutes + ")";

		String onGlassesLabel = getResources().getString(R.string.on_glasses);
		if (routesOnGlasses > 0)
			onGlassesLabel += " (" + routesOnGlasses + ")";

		allItem.setText(allRoutesLabel);
		glassesItem.setText(onGlassesLabel);
	}

	@Override
	public void downloadRouteData(MapData data, DownloadState status, int progress) {
		// Only the bitmap-completed state redraws the list; other states and progress values are
		// ignored.
		if (status == DownloadState.COMPLETED_BITMAP) {
			routesAdapter.notifyDataSetChanged();
			updateRecyclerVisibility();
		}
	}

	@Override
	public void downloadFailed(String error) {
		// Posted to the list view so the spinner and toast are handled on the main thread.
		recyclerView.post(new Runnable() {
			@Override
			public void run() {
				swipeRefreshLayout.setRefreshing(false);
				PhoneToast.from(getActivity()).setMessage(R.string.error_communicating_server).setType(PhoneToast.ERROR).show();
			}
		});
	}

	@Override
	public void loginFailed(String error) {
		recyclerView.post(new Runnable() {
			@Override
			public void run() {
				updateRecyclerVisibility();
				swipeRefreshLayout.setRefreshing(false);
				PhoneToast.from(getActivity()).setMessage(R.string.please_login_first).setType(PhoneToast.INFO).show();
			}
		});
	}

	@Override
	public void routesDownloadCompleted(boolean changes) {
		// Only this callback checks for a missing view before posting.
		if (recyclerView != null) {
			recyclerView.post(new Runnable() {
				@Override
				public void run() {
					swipeRefreshLayout.setRefreshing(false);
					updateRecyclerVisibility();
				}
			});
		}
	}

	@Override
	public void onDataReceived(final OutMsgType messageType, final byte[] jsonPart, final byte[] bytes) {
		recyclerView.post(new Runnable() {
			@Override
			public void run() {
				if (messageType == OutMsgType.routeUploadResult) {
					boolean result = EvsOutMsg.isResultOk(jsonPart);
					int strId = (result ? R.string.route_upload_successfully : R.string.route_upload_failed);
					int type = (result ? PhoneToast.SUCCESS : PhoneToast.ERROR);

					if (result) {
						IRouteEntity entity = null;
						// On success the content string is passed through trimChar with a double
						// quote and then used as the entity id; a missing id or unknown entity
						// skips the flag update but still shows the success toast.
						String routeId = EvsOutMsg.extractContentString(jsonPart);
						if (routeId != null) {
							routeId = UIUtils.trimChar("\"", routeId);
							entity = CouchManager.instance.getRoutesRepository().getEntityById(routeId);
						}

						if (entity != null) {
							// Marks the route as present and current on the glasses, which the
							// on-glasses live query can then pick up.
							entity.setOnGlasses(true);
							entity.setGlassesRequireUpdate(false);
						}
					}

					PhoneToast.from(getActivity()).setMessage(strId).setType(type).show();
				} else {
					PhoneToast.from(getActivity()).setMessage(R.string.route_removed_successfully).setType(PhoneToast.SUCCESS).show();
				}

				// Both branches ask the glasses for their list again so the rows match what the
				// glasses now hold.
				refreshRoutesFromGlasses();
			}
		});
	}

	@Override
	public void onRefresh() {
		if (getActivity() == null) return;

		// Without internet no download starts, so the spinner is stopped here. Otherwise it stops
		// in routesDownloadCompleted, downloadFailed or loginFailed.
		if (ManagerFactory.networkManager.hasInternetConnection()) {
			routesReceiver.downloadRoutesFromServer();
		} else {
			swipeRefreshLayout.setRefreshing(false);
		}

		// The glasses list is requested only when isConnected() is true; statusChanged covers a
		// later connection.
		if (isConnected()) {
			refreshRoutesFromGlasses();
		}
	}

	@Override
	public void onPause() {
		// Stops and detaches the query, the reverse of onResume, where the listener is added
		// before start so no early change is missed.
		onGlassesLiveQuery.stop();
		onGlassesLiveQuery.removeChangeListener(this);

		if (routesReceiver != null) {
			routesReceiver.unregisterReceivers();
		}

		BluetoothEventBus.instance.removeBluetoothDataListener(this);
		super.onPause();
	}

	@Override
	public void onResume() {
		// The updater is started on every resume.
		AutomaticDataDownloader.instance.startRoutesUpdater();

		onGlassesLiveQuery.addChangeListener(this);
		onGlassesLiveQuery.start();

		if (routesReceiver != null) {
			routesReceiver.registerReceivers();
		}

		// Only upload and delete results reach onDataReceived.
		BluetoothEventBus.instance.addBluetoothDataListener(RoutesFragment.this,
				OutMsgType.routeUploadResult, OutMsgType.routeDeleteResult);
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The adapter is released after super.onDestroy; it must exist, which holds once
		// onCreateView has run.
		routesAdapter.destroy();
	}

	/* ================================ Private Methods =============================== */

	private void configureRecyclerView() {
		RecyclerView.LayoutManager layoutManager =
				new LinearLayoutManager(getActivity());

		RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();

		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setItemAnimator(itemAnimator);

		// The host activity must be a BaseActivity, or this cast throws.
		routesAdapter = new RoutesRecyclerAdapter((BaseActivity) getActivity());
		routesAdapter.setRouteOnActionListener(new RoutesRecyclerAdapter.RouteOnActionListener(){
			@Override
			public void deleteRoute(RoutesRecyclerAdapter.ViewHolder viewHolder, IRouteEntity entity) {
				deleteRouteClicked(viewHolder, entity);
			}

			@Override
			public void openMapForRoute(RoutesRecyclerAdapter.ViewHolder holder, IRouteEntity route) {
				PhoneGAManager.triggerAction(PhoneGACategory.routes, PhoneGALabel.route_show_details, PhoneGAAction.button_tapped);
				openMapViewForRoute(holder, route);
			}

			@Override
			public void removeRouteFromGlasses(RoutesRecyclerAdapter.ViewHolder viewHolder, IRouteEntity entity) {
				sendRemoveRouteFromGlasses(viewHolder, entity);
			}

			@Override
			public void shareRoute(RoutesRecyclerAdapter.ViewHolder holder, IRouteEntity route) {
				PhoneGAManager.triggerAction(PhoneGACategory.routes, PhoneGALabel.route_share_route, PhoneGAAction.button_tapped);
				shareRouteViaEmail(route);
			}

			@Override
			public void updateRouteOnGlasses(RoutesRecyclerAdapter.ViewHolder holder, IRouteEntity route) {
				// Updating a route uses the same path as a first upload.
				uploadRouteToGlasses(holder, route);
			}

			@Override
			public void uploadRouteToGlasses(RoutesRecyclerAdapter.ViewHolder holder, IRouteEntity route) {
				String filename = FileUtils.getFilenameFromRouteUrl(route.getRouteUrl());
				IGlassesService btService = getBtService();

				// When the glasses are not connected, the row is rebuilt from the entity so any
				// toggled control goes back to its old state.
				if (!isValidUpdateRoutes()) {
					holder.updateEvsRoute(route);
					return;
				}

				PhoneGAManager.triggerAction(PhoneGACategory.routes, PhoneGALabel.route_upload_to_glasses, PhoneGAAction.button_tapped);
				// The file path is the default routes directory, a separator, and the filename
				// taken from the route URL.
				Res res = btService.uploadRoute(route.getId(), FileUtils.getDefaultRoutesDir(recyclerView.getContext())
						+ File.separatorChar + filename);

				// Only a failure to start the upload is reported here; the outcome arrives later
				// as routeUploadResult in onDataReceived.
				if (!res.OK) {
					PhoneLog.d(null, TAG, "Failed to upload route with error: " + res.Message, null);
					PhoneToast.from(getActivity())
							.setMessage(R.string.error_uploading_route_to_glasses)
							.setType(PhoneToast.ERROR)
							.show();
				}

			}
		});

		recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
			@Override
			public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
				outRect.left = outRect.right = 0;
				// Each row gets a 6 dp gap below and no side margins.
				outRect.bottom = UIUtils.dpToPixels(getActivity(), 6);
			}
		});

		recyclerView.setAdapter(routesAdapter);

		/* set data source */
		routesAdapter.setOnGlassesOnly(glassesFilter);
	}

	/**
	 * Returns false and shows a toast unless a Bluetooth service exists and reports Connected.
	 */
	private boolean isValidUpdateRoutes() {
		// is glasses connected
		boolean isGlassesAuthorized =
				getBtService() != null &&
				getBtService().getConnectionStatus() == AndroidBtRfClientChannel.eConnectionStatus.Connected;

		if (!isGlassesAuthorized) {
			PhoneToast.from(getActivity())
					.setMessage(R.string.not_connected_to_glasses)
					.setType(PhoneToast.ERROR)
					.show();
			return false;
		}

		return true;
	}

	//<editor-fold desc="Delete route">
	private void deleteRouteClicked(final RoutesRecyclerAdapter.ViewHolder holder, final IRouteEntity item) {
		final Activity activity = getActivity();
		if (activity == null) return;
		// The route name fills the format placeholder in the delete message.
		String message = String.format(activity.getResources().getString(R.string.delete_route_message), item.getName());
		CustomDialog.Builder builder = new CustomDialog.Builder(activity)
				.setTitle(R.string.delete_route)
				.setMessage(message);

		builder.addAction(R.string.delete, new CustomDialog.DialogListener() {
			@Override
			public void buttonTapped(CustomDialog dialog, View view) {
				deleteRouteFromServer(item);
			}
		});

		// The combined action is offered only when glasses are configured and the route is on
		// them. The current connection state is passed as its third argument.
		if (ManagerFactory.glassesManager.hasConfiguredGlasses() && item.isOnGlasses()) {
			builder.addAction(R.string.delete_and_remove, new CustomDialog.DialogListener() {
				@Override
				public void buttonTapped(CustomDialog dialog, View view) {
					// The server delete is requested first, then the glasses removal, which does
					// its own connection check.
					deleteRouteFromServer(item);
					sendRemoveRouteFromGlasses(holder, item);
				}
			}, ManagerFactory.glassesManager.isGlassesConnected());
		}

		builder.addAction(R.string.cancel);

		builder.show();
	}

	private void deleteRouteFromServer(final IRouteEntity evsRoute) {
		// On success a toast is shown and onRefresh is posted through mHandler so the list reloads
		// from the server.
		ZalrafenApi.deleteRoute(getActivity(), evsRoute, new ZalrafenApi.RequestCompleted() {
			@Override
			public void RequestCompleted(Object response) {
				PhoneToast.from(getContext())
						.setMessage(R.string.route_deleted_successfully)
						.setType(PhoneToast.INFO)
						.show();

				mHandler.post(new Runnable() {
					@Override
					public void run() {
						onRefresh();
					}
				});
			}

			@Override
			public void RequestFailed(String error) {
				// This path casts the context to Activity, unlike the success path.
				PhoneToast.from((Activity) getContext())
						.setMessage(R.string.route_deletion_failed)
						.setType(PhoneToast.ERROR)
						.show();
			}
		});
	}
	//</editor-fold>


	//<editor-fold desc="Routes from glasses">
	private void refreshRoutesFromGlasses() {
		final FragmentActivity activity = getActivity();
		if (activity == null) return;

		// A list request; the reply is not handled in this fragment.
		AndroidBtManagerService.sendMessageToGlasses(activity, new RoutesRequestEvent(RoutesRequestEvent.RouteAction.LIST_REQUEST));
	}
	//</editor-fold>


	//<editor-fold desc="Update routes">
	private void sendRemoveRouteFromGlasses(final RoutesRecyclerAdapter.ViewHolder holder, final IRouteEntity entity) {
		if (!isValidUpdateRoutes()) {
			// retract temporary
			if (holder != null) {
				holder.updateEvsRoute(entity);
			}
			return;
		}

		PhoneGAManager.triggerAction(PhoneGACategory.routes, PhoneGALabel.route_delete_from_glasses, PhoneGAAction.button_tapped);
		// The second argument is the negation of isGlassesOnlyRoute, so glasses-only and synced
		// routes resolve their filenames differently.
		String filename = FileUtils.getFilenameFromRouteUrl(entity.getRouteUrl(), !entity.isGlassesOnlyRoute());

		RoutesRequestEvent req = new RoutesRequestEvent(RoutesRequestEvent.RouteAction.DELETE_ROUTE);
		req.setRouteName(filename);

		AndroidBtManagerService.sendMessageToGlasses(getActivity(), req);

		// A one-shot listener refreshes after the next delete result, on top of this fragment's
		// own listener if it is resumed.
		BluetoothEventBus.instance.addBluetoothDataListenerOnce(new BluetoothEventBus.BluetoothDataListener() {
			@Override
			public void onDataReceived(OutMsgType messageType, byte[] jsonPart, byte[] extraPart) {
				onRefresh();
			}
		}, OutMsgType.routeDeleteResult);
	}
	//</editor-fold>

	private void updateSegmentSelectedItem(int checkedId) {
		if (routesAdapter == null) return;

		recyclerView.clearAnimation();
		// Any checked id other than itemAll selects the on-glasses filter.
		glassesFilter = (checkedId != R.id.itemAll);

		routesAdapter.setOnGlassesOnly(glassesFilter);

		updateRecyclerVisibility();
	}

	private void openMapViewForRoute(final RoutesRecyclerAdapter.ViewHolder holder, final IRouteEntity route) {
		// Routes that exist only on the glasses do not open a map.
		if (route.isGlassesOnlyRoute()) {
			return;
		}

		// The map screen gets only the route id under "routeId".
		Intent mapIntent = new Intent(RoutesFragment.this.getActivity(), RouteMapActivity.class);
		mapIntent.putExtra("routeId", route.getId());

		RoutesFragment.this.getActivity().startActivity(mapIntent);
		RoutesFragment.this.getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	private void shareRouteViaEmail(IRouteEntity route) {
		String filesDir = FileUtils.getDefaultRoutesDir(getActivity());

		ArrayList<Uri> uris = new ArrayList<>();
		String filename = FileUtils.getFilenameFromRouteUrl(route.getRouteUrl());

		try {
			// Any failure to build the URI is printed and leaves the list empty, which shows the
			// not-found toast below.
			Uri uri = FileUtils.uriFromFile(getActivity(), new File(filesDir + File.separatorChar + filename));
			uris.add(uri);
		}catch (Exception e) {
			e.printStackTrace();
		}

		if (uris.size() == 0) {
			PhoneToast.from(getActivity())
					.setMessage(R.string.route_file_not_found)
					.setType(PhoneToast.ERROR)
					.show();
			return;
		}

		Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		intent.setType("plain/text");
		intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_route_from_zalrafen));
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

		int shareRouteRequestCode = 12345;

		// send email through existing email apps
		startActivityForResult(
				Intent.createChooser(intent, getResources().getString(R.string.share_route_file)),
				shareRouteRequestCode);
	}


	/**
	 * Assigned in onCreateView; its change events reach changed below.
	 */
	public ILiveQuery<IRouteEntity> onGlassesLiveQuery;
	@Override
	public void changed(IChangeEvent<IRouteEntity> event) {
		// Posted through mHandler before the counts and labels are recomputed.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				updateRecyclerVisibility();
			}
		});
	}

	@Override
	public void statusChanged(AndroidBtRfClientChannel.eConnectionStatus status, String reason) {
		// Only a Connected status triggers a new glasses list request; other statuses are ignored.
		if (status == AndroidBtRfClientChannel.eConnectionStatus.Connected) {
			refreshRoutesFromGlasses();
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		updateSegmentSelectedItem(checkedId);
	}
}
