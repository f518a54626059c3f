/*
 * Drives the home screen: a Google map showing the user's position, an optional friends-range
 * circle, live friend markers with circular profile pictures, and the route of a running ride,
 * plus navigation buttons with badge counts and a minimized dashboard widget. onCreate starts a
 * background handler thread and registers the bus and preference listeners. onCreateView creates
 * the MapView and asks for the map asynchronously. onViewCreated wires the overlay views only
 * after a 180 ms delay, so many view fields stay null until then and handlers check them. onResume
 * registers the ride-state, media, location, friends, live-query and Bluetooth listeners, and
 * onPause removes the same set. Friend markers are added or moved on the calling thread, while
 * their images are built on the handler thread and posted back to the view.
 */
package com.zalrafen.phone.ride.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrafen.phone.ride.BaseFragment;
import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.activities.HomeScreenActivity;
import com.zalrafen.phone.ride.activities.InitialSetupActivity;
import com.zalrafen.phone.ride.activities.SingleFragmentActivity;
import com.zalrafen.phone.ride.bt.service.AndroidBtRfClientChannel;
import com.zalrafen.phone.ride.bt.service.BluetoothEventBus;
import com.zalrafen.phone.ride.bt.service.IGlassesService;
import com.zalrafen.phone.ride.bt.service.bluetoothevents.BluetoothDataAdapter;
import com.zalrafen.phone.ride.bt.service.bluetoothevents.GenericBluetoothDataAdapter;
import com.zalrafen.phone.ride.bt.service.bluetoothevents.StorageStateDataAdapter;
import com.zalrafen.phone.ride.data.MediaData;
import com.zalrafen.phone.ride.data.RouteMapData;
import com.zalrafen.phone.ride.data.repository.DataChangedListener;
import com.zalrafen.phone.ride.data.repository.IChangeEvent;
import com.zalrafen.phone.ride.data.repository.ILiveQuery;
import com.zalrafen.phone.ride.data.repository.IRideEntity;
import com.zalrafen.phone.ride.data.repository.IRouteEntity;
import com.zalrafen.phone.ride.data.repository.couchbase.CouchManager;
import com.zalrafen.phone.ride.managers.EvsFriendsManager;
import com.zalrafen.phone.ride.managers.EvsLocationManager;
import com.zalrafen.phone.ride.managers.EvsPhonePreferencesManager;
import com.zalrafen.phone.ride.managers.IPermissionsManager;
import com.zalrafen.phone.ride.managers.ManagerFactory;
import com.zalrafen.phone.ride.managers.MediaManager;
import com.zalrafen.phone.ride.managers.PermissionsManager;
import com.zalrafen.phone.ride.managers.PhoneLog;
import com.zalrafen.phone.ride.utils.DistanceUnits;
import com.zalrafen.phone.ride.utils.ZalrafenApi;
import com.zalrafen.phone.ride.utils.GlassesManager;
import com.zalrafen.phone.ride.utils.ImageFromMapLoader;
import com.zalrafen.phone.ride.utils.OptionsFloatingActionButton;
import com.zalrafen.phone.ride.utils.UIUtils;
import com.zalrafen.phone.ride.utils.analytics.PhoneGAAction;
import com.zalrafen.phone.ride.utils.analytics.PhoneGACategory;
import com.zalrafen.phone.ride.utils.analytics.PhoneGALabel;
import com.zalrafen.phone.ride.utils.analytics.PhoneGAManager;
import com.zalrafen.phone.ride.widgets.ButtonWithDecorator;
import com.zalrafen.phone.ride.widgets.CustomDialog;
import com.zalrafen.phone.ride.widgets.MinimizedDashboardWidget;
import com.zalrafen.shared.data.friends.FriendInformation;
import com.zalrafen.shared.events.common.KeyValueEvent;
import com.zalrafen.shared.events.fromGlasses.OtaState;
import com.zalrafen.shared.events.fromGlasses.OutMsgType;
import com.zalrafen.shared.events.fromGlasses.RideState;
import com.zalrafen.shared.events.fromGlasses.StorageState;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Acts as the listener for the map, location, friends, media, ride live query, dashboard widget
 * and shared preferences, so one instance is passed to each of those registries.
 */
public class HomeScreenFragment extends BaseFragment implements OnMapReadyCallback, EvsLocationManager.LocationChangedListener,
		EvsFriendsManager.FriendsReceivedListener,GoogleMap.OnMarkerClickListener,
		OptionsFloatingActionButton.ItemSelectedListener<Integer>, DataChangedListener<IRideEntity>,
		MediaManager.MediaListener, MinimizedDashboardWidget.OnDashboardClickedListener,
		SharedPreferences.OnSharedPreferenceChangeListener,
		MinimizedDashboardWidget.OnDashboardFriendsClickedListener {

	public static final String TAG = "HomeScreenFragment";
	/**
	 * Caps how many times statusChanged re-posts itself while the Bluetooth service is still
	 * missing.
	 */
	public static final int MAX_RETRIES = 5;
	/**
	 * Request code for the system "enable Bluetooth" intent started in requestBluetoothAndConnect
	 * and matched in onActivityResult.
	 */
	public static final int REQUEST_CODE_TURN_BLUETOOTH_ON = 1;
	/**
	 * Maps friend id to its map marker. Entries are added in onFriendsAdded, removed in a posted
	 * runnable from onFriendsDeleted, and all cleared in onResume when the user is not logged in
	 * or not sharing location.
	 */
	public final HashMap<String, Marker> markers = new HashMap<>();
	public ButtonWithDecorator rideHistoryButton;
	/**
	 * Runs on the "OfflineMarkerThread" started in onCreate, so friend images are downloaded and
	 * composed off the UI thread.
	 */
	public Handler offlineMarkerImageLoaderHandler;
	public ButtonWithDecorator routesButton;
	public ButtonWithDecorator mediaButton;
	public MapView mapView;
	public GoogleMap googleMap;
	public OptionsFloatingActionButton<Integer> mapOptionsFAB;
	/**
	 * Built in onCreateView, started with this as change listener in onResume and stopped in
	 * onPause; its row count feeds the ride-history badge through changed.
	 */
	public ILiveQuery<IRideEntity> pendingPostLiveQuery;
	/**
	 * Mirrors the SHARE_LOCATION_WITH_FRIENDS preference, read in updateLiveFriendsMode and
	 * onDashboardFriendsClicked; the range circle is drawn only while this and
	 * showFriendsRangeCircle are both true.
	 */
	public boolean liveFriendsAreActive = false;
	public boolean showFriendsRangeCircle = false;
	public Circle myLocationCircle;
	/**
	 * Read in onResume from FRIENDS_MAX_DISTANCE_IN_METERS, defaulting to 100000 meters, and
	 * applied to the circle on every location update.
	 */
	public double defaultFriendsCircleRadius;
	/**
	 * Counts consecutive re-posts in statusChanged. It is reset to 0 only when a run finds the
	 * service.
	 */
	public int retries;
	public TextView friendsUpdatedText;
	/**
	 * Non-null while the rejection dialog is open, which stops connectionRejected from stacking a
	 * second dialog. Either dialog button sets it back to null.
	 */
	public CustomDialog connectionRejectedDialog;
	/**
	 * True until the user drags the map (see onMapReady). While false, ride-state changes do not
	 * move the camera; the my-location button sets it back to true.
	 */
	public boolean cameraDocked = true;
	public int DEFAULT_ZOOM = 15;
	public MinimizedDashboardWidget minimizedDashboardWidget;
	/**
	 * Bluetooth data for connectionRejected is handed to mHandler instead of building the dialog
	 * inside the callback.
	 */
	public BluetoothDataAdapter<Void> connectionRejectedAdapter = new BluetoothDataAdapter<Void>(OutMsgType.connectionRejected) {
		@Override
		public void onDataReceived(OutMsgType type, byte[] data, byte[] args) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					connectionRejected();
				}
			});
		}
	};
	/**
	 * On every storage state report, waits 3000 ms on backgroundHandler and then asks the media
	 * manager for a fresh media list.
	 */
	public StorageStateDataAdapter storageStateDataAdapter = new StorageStateDataAdapter() {
		@Override
		public void dataReceived(StorageState state) {
			backgroundHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					ManagerFactory.mediaManager.requestMediaList();
				}
			}, 3000);
		}
	};
	/**
	 * Route most recently drawn for a running ride. When non-null, the polygon is cleared before
	 * the next ride state is applied.
	 */
	public RouteMapData routeData;
	/**
	 * Runs on each glasses ride-state change and once from onResume. A running ride with a known
	 * route draws that route; otherwise the camera goes back to the last known location if it is
	 * still docked.
	 */
	public GlassesManager.GlassesRideStateChangedListener rideStateChangedListener = new GlassesManager.GlassesRideStateChangedListener() {
		@Override
		public void rideStateChanged(RideState rideState) {
			IRouteEntity route = null;
			// A null state or a stopped ride leaves route null, so only the camera branch below
			// can run.
			if (rideState != null && rideState.isRunning) {
				// try get route ID and fetch route for drawing on map
				route = CouchManager.instance.getRoutesRepository().getEntityById(rideState.routeId);
			}

			// clear existing route & marker if needed
			if (routeData != null) {
				// Clears any earlier route drawing so two rides' polygons never overlap on the
				// map.
				ImageFromMapLoader.getInstance().clearPolygon();
			}

			// get location for showing on map
			Location loc = ManagerFactory.locationManager.getLastKnownLocation();

			if (route != null) {
				int color = Color.DKGRAY;
				// Draws the route in dark gray with green markers; the camera animates to fit it
				// with 16 dp padding.
				routeData = new RouteMapData(getActivity(), route, false, color, BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN), 2);
				routeData.setAnimateCamera(true);
				ImageFromMapLoader.build().setCameraPadding(UIUtils.dpToPixels(getActivity(), 16)).addRouteMarkers().load(routeData).into(mapView);
			}
			else if (loc != null && googleMap != null && cameraDocked) {
				// Uses DEFAULT_ZOOM (15) centered on the last known fix, the same framing as
				// moveToMyLocation.
				CameraUpdate cameraFocus = CameraUpdateFactory.newLatLngZoom(new LatLng(loc.getLatitude(), loc.getLongitude()), DEFAULT_ZOOM);
				googleMap.animateCamera(cameraFocus);
			}
		}
	};
	/**
	 * Composed marker images keyed by the https image URL. Filled by getBitmapFromUrl on the
	 * handler thread, read on both threads, and recycled and cleared in onDestroy.
	 */
	public HashMap<String, Bitmap> urlToBitmapCache = new HashMap<>();
	/**
	 * Pin-shaped background shared by every friend marker, built once by getMarkerBitmap.
	 */
	public Bitmap friendMarkerBitmap;
	/**
	 * Last chosen map type. It is kept even before the map exists so that onMapReady can apply it.
	 */
	public int mapType = GoogleMap.MAP_TYPE_NORMAL;
	public TextView latText;
	public TextView lonText;
	public TextView altText;
	public TextView timeText;
	public TextView speedText;
	public TextView distanceText;
	public TextView accuracyText;
	/**
	 * Lets the first location with both a map and a last known fix move the camera once; later
	 * fixes leave the camera alone.
	 */
	public boolean firstTimeLocation = true;
	public LinearLayout gpsContainer;
	public View mockedGPSText;

	/**
	 * Registered in onCreate and removed in onDestroy, so it stays attached while the fragment is
	 * paused.
	 */
	public GenericBluetoothDataAdapter<KeyValueEvent> voiceCommandListener = new GenericBluetoothDataAdapter<KeyValueEvent>(OutMsgType.keyValue,
																														   KeyValueEvent.class) {

		@Override
		public void errorReceived(String error) {

		}

		@Override
		public void dataReceived(final KeyValueEvent result) {
			// Only events whose key is exactly "VOICE_COMMAND" pass this check; every other
			// key-value event is dropped here.
			if (!result.mKey.equals("VOICE_COMMAND")) {
				return;
			}

			mHandler.post(new Runnable() {
				@Override
				public void run() {
				}
			});
		}
	};
	public LinearLayout routesViewPager;
	public TextView powerSavingModeText;
	public TextView batteryOptimizedText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The thread must be started before getLooper is used, and before any friend image is
		// queued on offlineMarkerImageLoaderHandler.
		HandlerThread thread = new HandlerThread("OfflineMarkerThread");
		thread.start();
		offlineMarkerImageLoaderHandler = new Handler(thread.getLooper());

		// Paired with removeBluetoothDataListener in onDestroy, not onPause.
		BluetoothEventBus.instance.addBluetoothDataListener(voiceCommandListener, OutMsgType.keyValue);

		// Reload UI on update
		EvsPhonePreferencesManager.getInstance().registerOnSharedPreferenceChangeListener(this);

	}

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_home_screen, container, false);

		mapView = (MapView) view.findViewById(R.id.mapView);
		// Passes no saved state to the MapView, so the map starts fresh each time the view is
		// created.
		mapView.onCreate(null);
		// onMapReady arrives later. Until then googleMap is null, which is why the location,
		// resume and ride-state code all check it.
		mapView.getMapAsync(this);

		// Only builds the query here; it does nothing until onResume starts it.
		pendingPostLiveQuery = CouchManager.instance.getRidesRepository().getPendingPostRidesQuery().toLiveQuery();

		return view;
	}

	@Override
	public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
		final FragmentActivity activity = getActivity();
		// Without an activity none of the delayed setup runs, so all view fields below stay null.
		if (activity == null) {
			return;
		}

		// Everything below runs 180 ms after the view is created. onResume may already have run by
		// then with these fields still null, which is why it null-checks them.
		view.postDelayed(new Runnable() {
			@Override
			public void run() {
				final View overlay = LayoutInflater.from(activity).inflate(R.layout.fragment_home_screen_overlay, (ViewGroup) view, false);
				((ViewGroup) view).addView(overlay);

				// Starts the overlay at 1.5x and springs it down to 1x over 700 ms with a slight
				// overshoot.
				overlay.setScaleX(1.5f);
				overlay.setScaleY(1.5f);
				UIUtils.animate(overlay).scaleX(1).scaleY(1).setDuration(700)
						.setInterpolator(new OvershootInterpolator(1.1f));

				mockedGPSText = overlay.findViewById(R.id.txtMockedGPS);
				powerSavingModeText = (TextView) overlay.findViewById(R.id.txtPowerSavingMode);
				batteryOptimizedText = (TextView) overlay.findViewById(R.id.txtBatteryOptimized);
				// Must come after powerSavingModeText is found; updatePowerSavingMode returns
				// early while that field is null.
				updatePowerSavingMode();

				minimizedDashboardWidget = (MinimizedDashboardWidget) view.findViewById(R.id.minimizedDashboard);
				// Called here directly because the fragment's onResume may have run before the
				// widget reference existed.
				minimizedDashboardWidget.onResume();
				minimizedDashboardWidget.setOnDashboardClickedListener(HomeScreenFragment.this, HomeScreenFragment.this);

				// Needs minimizedDashboardWidget set just above, otherwise it returns without
				// updating anything.
				updateLiveFriendsMode();

				gpsContainer = (LinearLayout) UIUtils.findViewById(view, R.id.layoutGpsContainer);
				if (gpsContainer != null) {
					// Hidden until locationChanged decides that the debug panel should be shown.
					gpsContainer.setVisibility(View.GONE);
				}
				friendsUpdatedText = (TextView) UIUtils.findViewById(view, R.id.txtFriendsUpdatedCount);

				latText = (TextView) view.findViewById(R.id.txtLat);
				lonText = (TextView) view.findViewById(R.id.txtLon);
				altText = (TextView) view.findViewById(R.id.txtAlt);
				timeText = (TextView) view.findViewById(R.id.txtTime);
				speedText = (TextView) view.findViewById(R.id.txtSpeed);
				// The field named distanceText is bound to the txtBearing view.
				distanceText = (TextView) view.findViewById(R.id.txtBearing);
				accuracyText = (TextView) view.findViewById(R.id.txtAccuracy);

				// Each item carries a GoogleMap map-type constant as its data, which itemSelected
				// passes straight to setMapType.
				List<OptionsFloatingActionButton.Item<Integer>> items = new ArrayList<>();
				items.add(new OptionsFloatingActionButton.Item<>(GoogleMap.MAP_TYPE_NORMAL, R.string.map, R.drawable.ic_map_map));
				items.add(new OptionsFloatingActionButton.Item<>(GoogleMap.MAP_TYPE_SATELLITE, R.string.satellite, R.drawable.ic_map_sattelite));
				items.add(new OptionsFloatingActionButton.Item<>(GoogleMap.MAP_TYPE_HYBRID, R.string.hybrid, R.drawable.ic_map_hybrid));
				items.add(new OptionsFloatingActionButton.Item<>(GoogleMap.MAP_TYPE_TERRAIN, R.string.terrain, R.drawable.ic_map_terrain));
				mapOptionsFAB = (OptionsFloatingActionButton<Integer>) UIUtils.findViewById(view, R.id.optionFAB);
				mapOptionsFAB.setItems(items);
				mapOptionsFAB.setItemSelectedListener(HomeScreenFragment.this);

				OptionsFloatingActionButton<Object> myLocationButton = (OptionsFloatingActionButton<Object>) view.findViewById(R.id.optionFabMyLocation);
				// A single item with null data and no label, so only its icon and selection
				// callback matter.
				myLocationButton.setItems(Collections.singletonList(new OptionsFloatingActionButton.Item<Object>(null, 0, R.drawable.ic_my_location)));
				myLocationButton.setItemSelectedListener(new OptionsFloatingActionButton.ItemSelectedListener<Object>() {
					@Override
					public void itemSelected(OptionsFloatingActionButton.Item<Object> item) {
						moveToMyLocation();
						// Re-docking lets later ride-state changes move the camera again.
						cameraDocked = true;
					}
				});

				createDashboardWidget();
				// Sets rideHistoryButton, routesButton and mediaButton and gives them their first
				// badge values.
				assignClickListeners(view);

				// Update the UI directly from the last known location
				locationChanged(ManagerFactory.locationManager.getLastKnownLocation());
			}
		}, 180); // start animation after 180 ms

	}

	private void createDashboardWidget() {
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// clear created bitmaps
		if (friendMarkerBitmap != null) {
			// Recycled here because getMarkerBitmap reuses this one bitmap for every marker it
			// composes.
			friendMarkerBitmap.recycle();
			friendMarkerBitmap = null;
		}
		for (Bitmap bmp : urlToBitmapCache.values()) {
			bmp.recycle();
		}
		urlToBitmapCache.clear();

		if (googleMap != null) {
			// setMyLocationEnabled needs a location permission, so it is only called when either
			// fine or coarse location is granted.
			if ((ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
					|| (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
				googleMap.setMyLocationEnabled(false);
			}
		}
		if (mapView != null) {
			// The MapView needs its lifecycle callbacks forwarded by hand; this matches the
			// onCreate in onCreateView.
			mapView.onDestroy();
		}

		// Undoes the preference and bus registrations made in onCreate.
		EvsPhonePreferencesManager.getInstance().unregisterOnSharedPreferenceChangeListener(this);
		BluetoothEventBus.instance.removeBluetoothDataListener(voiceCommandListener);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (mapView != null) {
			// Forwards state so the MapView can save its camera and related data.
			mapView.onSaveInstanceState(outState);
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if (mapView != null) {
			// Lets the MapView release caches when the system runs low on memory.
			mapView.onLowMemory(); // map cleaning from memory
		}
	}

	// Called when the map is ready to be used
	@SuppressWarnings("MissingPermission")
	@Override
	public void onMapReady(GoogleMap googleMap) {
		// set MapView layout params to full screen
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		// Makes the map fill its RelativeLayout parent once it is ready.
		mapView.setLayoutParams(layoutParams);


		// Must be stored before moveToMyLocation, which returns without moving while googleMap is
		// null.
		this.googleMap = googleMap;
		moveToMyLocation();
		// Applies a map type that may have been chosen through the options button before the map
		// was ready.
		this.googleMap.setMapType(mapType);
		this.googleMap.setOnMarkerClickListener(this);
		this.googleMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
			@Override
			public void onCameraMoveStarted(int cause) {
				// Only user gestures undock the camera. Moves started by the code's own
				// animateCamera calls leave cameraDocked unchanged.
				if (cause == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
					cameraDocked = false;
				}
			}
		});

		Activity activity = getActivity();
		if (activity == null) {
			// The listeners above stay installed even if there is no activity; only padding and
			// location setup are skipped.
			return;
		}

		updateGooglemapPadding();

		Location loc = null;
		// Unlike onResume, this path requires both fine and coarse permission before enabling the
		// my-location layer and reading a fix.
		if ((ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
				&& (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
			// get my current location. if available
			googleMap.setMyLocationEnabled(true);
			// Hides the map's built-in my-location button; the custom optionFabMyLocation button
			// handles recentring instead.
			googleMap.getUiSettings().setMyLocationButtonEnabled(false);
			loc = ManagerFactory.locationManager.getLastKnownLocation();
		}

		// Without a permitted fix the camera keeps its default position until a later location
		// update.
		if (loc != null) {
			CameraUpdate cameraFocus = CameraUpdateFactory.newLatLngZoom(new LatLng(loc.getLatitude(), loc.getLongitude()), DEFAULT_ZOOM);
			googleMap.animateCamera(cameraFocus);

			// draw my lat/lng values. for debug
			locationChanged(loc);
		}
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// Returning false keeps the Maps default for a tapped marker: the camera centers on it and
		// its info window opens.
		return false;
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
	}

	@Override
	public void onPause() {
		super.onPause();
		// Removes the same listeners that onResume adds, so no callbacks reach a paused fragment.
		ManagerFactory.glassesManager.removeListener(rideStateChangedListener);

		ManagerFactory.mediaManager.removeListener(this);

		ManagerFactory.locationManager.removeListener(this);

		EvsFriendsManager.instance.removeListener(this);

		connectionRejectedAdapter.unregister();
		storageStateDataAdapter.unregister();

		// Stops the query before detaching the listener, mirroring onResume, which attaches the
		// listener before starting the query.
		pendingPostLiveQuery.stop();
		pendingPostLiveQuery.removeChangeListener(this);

		if (minimizedDashboardWidget != null) {
			minimizedDashboardWidget.onPause();
		}

		// notify map is paused
		mapView.onPause();

		// disable new location requests if possible
		if (googleMap != null && googleMap.isMyLocationEnabled()) {
			Activity activity = getActivity();
			if ((ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
					&& (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
				return;
			}
			googleMap.setMyLocationEnabled(false);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		connectionRejectedAdapter.register();
		updatePowerSavingMode();
		storageStateDataAdapter.register();

		// The routes badge shows "!" when any route needs an update and is cleared otherwise; it
		// is skipped while the button is not yet bound.
		int updatesRequired = CouchManager.instance.getRoutesRepository().getRoutesRequireUpdateCount();
		if (routesButton != null) {
			routesButton.setDecoratorText(updatesRequired > 0 ? "!" : null);
		}

		if (minimizedDashboardWidget != null) {
			minimizedDashboardWidget.onResume();
		}

		ManagerFactory.mediaManager.addListener(this);
		// Refreshes the badge now because the media listener only reports later changes.
		updateMediaBadgeIcon();

		// The change listener is attached before start so that results produced after start reach
		// changed.
		pendingPostLiveQuery.addChangeListener(this);
		pendingPostLiveQuery.start();

		ManagerFactory.glassesManager.addListener(rideStateChangedListener);
		// Replays the current ride state right away, so a ride already running when the screen
		// resumes gets its route drawn.
		RideState rideState = ManagerFactory.glassesManager.getRideState();
		if (rideState != null) {
			rideStateChangedListener.rideStateChanged(rideState);
		}

		// Defaults are 100000 meters and "show circle"; both are re-read on every resume so
		// settings changes take effect.
		defaultFriendsCircleRadius = EvsPhonePreferencesManager.getInstance().getInt(EvsPhonePreferencesManager.Keys.FRIENDS_MAX_DISTANCE_IN_METERS, 100000);
		showFriendsRangeCircle = EvsPhonePreferencesManager.getInstance().getBoolean(EvsPhonePreferencesManager.Keys.SHOW_FRIENDS_CIRCLE, true);
		if (googleMap != null) {
			// disable my location circle. if it is not wanted to be shown
			if (myLocationCircle != null && (!showFriendsRangeCircle || !liveFriendsAreActive)) {
				myLocationCircle.remove();
				myLocationCircle = null;
			}

			// enable location button. if it is available
			Activity activity = getActivity();
			// Either location permission is enough here, unlike in onMapReady, which needs both.
			if ((ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
					|| (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
				googleMap.setMyLocationEnabled(true);
				googleMap.getUiSettings().setMyLocationButtonEnabled(false);
			}

			// do first location update from cache
			Location loc = ManagerFactory.locationManager.getLastKnownLocation();
			// Updates the debug text and the friends circle from the cached fix; a null fix makes
			// locationChanged return at once.
			locationChanged(loc);
		}

		// notify map is resumed and active
		if (mapView != null) {
			mapView.onResume();
		}

		// getting the friend's location from the phone's logged in user.
		boolean isSharingLocation = EvsPhonePreferencesManager.getInstance().getBoolean(EvsPhonePreferencesManager.Keys.SHARE_LOCATION_WITH_FRIENDS, false);
		// The location listener is added on every resume, whether or not friends are shown.
		ManagerFactory.locationManager.addListener(this);
		boolean isLoggedIn = ZalrafenApi.isLoggedIn(getActivity());
		if (isLoggedIn && isSharingLocation) {
			EvsFriendsManager.instance.addListener(this);
		}

		// When friend updates are not wanted, markers left from an earlier session are removed
		// from the map and the index is emptied.
		if (!isLoggedIn || !isSharingLocation) {
			for (Marker marker : markers.values()) {
				if (marker != null) {
					marker.remove();
				}
			}

			markers.clear();
		}
	}

	/**
	 * Checks for the Bluetooth service on mHandler. While it is missing, the check re-posts itself
	 * every 500 ms. Starting with retries at 0, five re-posts happen (retries goes 0→5), about 2.5
	 * s in total, then it stops. A later call returns at once without retrying until a run finds
	 * the service and resets the counter.
	 */
	@Override
	public void statusChanged(final AndroidBtRfClientChannel.eConnectionStatus status, final String message) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (getBtService() == null) {
					if (retries < MAX_RETRIES) {
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								statusChanged(status, message);
							}
						}, 500);
						retries++;
					}

					return;
				}

				retries = 0;
			}
		});
	}

	/**
	 * Opens the dashboard pager from the top and sets the backButtonVisible extra on the object
	 * that displayFragment returns.
	 */
	private void openDashboard() {
		((HomeScreenActivity) getBaseActivity()).displayFragment("DashboardPagerFragment",
				R.anim.enter_from_top, R.anim.scale_down, R.anim.scale_up, R.anim.exit_to_top)
					.putExtra("com.zalrafen.single.extra.backButtonVisible", true);
	}

	@Override
	public void changed(final IChangeEvent<IRideEntity> event) {
		// The count is read on the callback's thread; only the badge update is handed to mHandler.
		final int pendingPostCount = event.getRows().getCount();
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (rideHistoryButton != null) {
					// Shows the number of rides waiting to be posted, for example "3", or removes
					// the badge when the count is 0.
					rideHistoryButton.setDecoratorText(pendingPostCount > 0 ? "" + pendingPostCount : null);
				}
			}
		});
	}

	/**
	 * Dashboard clicked from widget
	 */
	@Override
	public void onDashboardClicked() {
		// An active media download takes priority; the user is asked whether to cancel it before
		// anything else happens.
		if (ManagerFactory.mediaManager.isDownloadInProgress()) {
			showCancelMediaDialog();
			return;
		}

		// Enters this branch when a glasses OTA version is available or the glasses are
		// disconnected; connected with no OTA goes straight to the dashboard.
		if (ManagerFactory.glassesManager.getOtaGlassesVersionAvailable() != null || !isConnected()) {
			OtaState otaState = ManagerFactory.glassesManager.getOtaState();
			// Disconnected with no OTA download or install under way starts the connect flow. In
			// the other cases here (connected with an OTA available, or disconnected during an OTA
			// download or install) the OTA screen opens.
			if (!isConnected() && (otaState == null || (otaState.serviceState != OtaState.ServiceState.INSTALLING &&
					otaState.serviceState != OtaState.ServiceState.DOWNLOADING))) {
				requestBluetoothAndConnect();
				return;
			}

			((HomeScreenActivity) getBaseActivity()).displayFragment("OtaFragment",
					R.anim.enter_from_bottom, R.anim.scale_down, R.anim.scale_up, R.anim.exit_to_bottom);
		}
		else {
			openDashboard();
		}
	}

	@Override
	public void itemSelected(OptionsFloatingActionButton.Item<Integer> item) {
		// The Integer data is unboxed for the comparison with mapType, so choosing the type
		// already shown does nothing.
		if (item.getData() == mapType) {
			return;
		}

		// Stored even when the map is not ready, so onMapReady can apply it later.
		mapType = item.getData();
		if (googleMap != null) {
			googleMap.setMapType(item.getData());
		}
	}

	@SuppressLint("SetTextI18n")
	@Override
	public void locationChanged(Location location) {
		// The debug text uses the location parameter, while the circle and first camera move below
		// use the location manager's last known fix.
		Location loc = ManagerFactory.locationManager.getLastKnownLocation();

		// A null update leaves the whole screen unchanged, including the friends circle.
		if (location == null) {
			return;
		}

		// If Mocked Settings are on, then display it
		if (mockedGPSText != null) {
			// Shows the "mocked GPS" label whenever the location manager reports mock settings for
			// this fix.
			boolean isSettingsON = EvsLocationManager.isMockSettingsON(getContext(), location);
			mockedGPSText.setVisibility(isSettingsON ? View.VISIBLE : View.GONE);
		}

		// show GPS data if this is not a production version
		if (!ZalrafenApi.getIsProductionUrl(getActivity())) {
			if (gpsContainer != null) {
				gpsContainer.setVisibility(View.VISIBLE);
			}

			if (latText != null) {
				latText.setText("Lat: " + location.getLatitude());
			}

			if (lonText != null) {
				lonText.setText("Lng: " + location.getLongitude());
			}

			// Missing altitude, speed or accuracy hides that line; no later call in this method
			// makes it visible again.
			if (location.hasAltitude() && altText != null) {
				altText.setText("Alt: " + location.getAltitude());
			} else if (altText != null) {
				altText.setVisibility(View.GONE);

			}

			if (timeText != null) {
				timeText.setText("Time: " + location.getTime());
			}

			if (location.hasSpeed() && speedText != null) {
				speedText.setText("Speed: " + location.getSpeed());
			} else if (speedText != null) {
				speedText.setVisibility(View.GONE);
			}

			if (distanceText != null) {
				// Always writes zero values, giving "Distance: 0.00m (0.00m)".
				distanceText.setText("Distance: " + String.format("%.2f", 0.0) + "m ("
						+ String.format("%.2f", 0.0) + "m)");
			}

			if (location.hasAccuracy() && accuracyText != null) {
				accuracyText.setText("Accuracy: " + location.getAccuracy());
			} else if (accuracyText != null) {
				accuracyText.setVisibility(View.GONE);
			}
		} else {
			if (gpsContainer != null) {
				gpsContainer.setVisibility(View.GONE);
			}
		}

		// draw or update location circle.

		if (googleMap != null && loc != null) {
			LatLng myLocation = new LatLng(loc.getLatitude(), loc.getLongitude());

			// The circle starts with the friends manager's radius, but the code just below always
			// replaces it with defaultFriendsCircleRadius.
			if (myLocationCircle == null && showFriendsRangeCircle && liveFriendsAreActive) {
				myLocationCircle = googleMap.addCircle(new CircleOptions().center(myLocation).
						radius(EvsFriendsManager.instance.getFriendsRadius()).
						strokeColor(getResources().getColor(R.color.friendsRadiusStoke)).
						fillColor(getResources().getColor(R.color.friendsRadiusFill)));
				myLocationCircle.setStrokeWidth(UIUtils.dpToPixels(getActivity(), 1));
			}

			if (myLocationCircle != null) {
				myLocationCircle.setRadius(defaultFriendsCircleRadius);
				myLocationCircle.setCenter(myLocation);
			}

			// Happens once per fragment instance, on the first fix seen while the map exists.
			if (firstTimeLocation) {
				firstTimeLocation = false;
				moveToMyLocation();
			}
		}
	}

	@Override
	public void onFriendsAdded(List<EvsFriendsManager.FriendData> friends) {
		View view = getView();
		if (view == null || googleMap == null) {
			return;
		}

		// Keeps only the last four digits of the millisecond clock for the debug text. For
		// example, 3 friends at time ...1712345 gives "Friends: 3 (2345)".
		final long time = System.currentTimeMillis() % 10000;
		String markerText = "Friends: " + friends.size() + " (" + time + ")\n";

		DistanceUnits du = ZalrafenApi.getDistanceUnits(getContext());

		for (EvsFriendsManager.FriendData friend : friends) {
			// A friend without a marker gets one at their position, first with the default profile
			// image built from a null URL, and their real picture is then loaded in the
			// background.
			if (!markers.containsKey(friend.getFriendId())) {
				MarkerOptions options = new MarkerOptions()
						.position(new LatLng(friend.getDynamicData().getLatitude(),
								friend.getDynamicData().getLongitude()));


				Marker marker = googleMap.addMarker(options);
				buildMarkerTitle(marker, friend, "", du);
				// getBitmapFromUrl(null) never caches, so the default pin is rebuilt for each new
				// marker on the calling thread.
				marker.setIcon(BitmapDescriptorFactory.fromBitmap(getBitmapFromUrl(null)));
				marker.setTag(friend.getFriendId());
				markers.put(friend.getFriendId(), marker);

				// trigger a runnable to load the image in the background
				loadImageForMarkerInBackground(friend, false);
			}
			else {
				Marker marker = markers.get(friend.getFriendId());

				// update position only if location is far enough
				double lat = friend.getDynamicData().getLatitude();
				double lng = friend.getDynamicData().getLongitude();
				LatLng pos = marker.getPosition();
				// Small moves are ignored, so jitter below the isLocationFarForMap threshold does
				// not make markers jump.
				if (EvsLocationManager.isLocationFarForMap(pos.latitude, pos.longitude, lat, lng)) {
					marker.setPosition(new LatLng(lat, lng));
				}

				// With markerAlreadyExists true, a picture that is already cached is not
				// reapplied; only an uncached URL triggers a new download and icon.
				loadImageForMarkerInBackground(friend, true);

				buildMarkerTitle(marker, friend, "", du);
			}
		}
		// The debug count is shown only outside production, like the GPS panel.
		if (friendsUpdatedText != null && !ZalrafenApi.getIsProductionUrl(getActivity())) {
			friendsUpdatedText.setText(markerText);
		}
	}

	@Override
	public void onFriendsUpdated(List<EvsFriendsManager.FriendData> friends) {
		// Updates and additions share one path: unknown ids get new markers and known ids are
		// moved and retitled.
		onFriendsAdded(friends);
	}

	@Override
	public void onFriendsDeleted(List<EvsFriendsManager.FriendData> friends) {
		View view = getView();
		if (view == null) {
			return;
		}

		for (EvsFriendsManager.FriendData friend : friends) {
			// Removal is posted to the view queue, so the id stays in markers until the runnable
			// runs. A friend without a marker is skipped.
			final String friendId = friend.getFriendId();
			final Marker marker = markers.get(friendId);

			if (marker != null) {
				view.post(new Runnable() {
					@Override
					public void run() {
						marker.remove();
						markers.remove(friendId);
					}
				});
			}
		}
	}

	private void buildMarkerTitle(final Marker marker, final EvsFriendsManager.FriendData friendData, final String markerText, final DistanceUnits distanceUnits) {
		View view = getView();
		if (view == null) {
			return;
		}

		// Without friend information there is no display name, so the title is left unchanged.
		if (friendData.getFriendInformation() == null) {
			return;
		}
		view.post(new Runnable() {
			@Override
			public void run() {
				// Hidden markers keep their old title.
				if (!marker.isVisible()){
					return;
				}
				String markerSpeed = "";
				String markerTime = "";

				try {
					double d = friendData.getDynamicData().getSpeed();
					// Speed is rounded to a whole number and negative values are clamped, for
					// example 12.6 becomes 13 and -0.4 becomes 0, before unit formatting.
					long x = Math.round(d);
					long speedToNoneNegativeLong = Math.max(0, x);
					markerSpeed = UIUtils.speedToString(speedToNoneNegativeLong, distanceUnits);
				}
				catch (Exception e) {
				}

				// A failing speed or time lookup leaves that part as an empty string instead of
				// aborting the title update.
				try {
					markerTime = "Last Seen " + SettingsSocialFragment.DueDateLong2Str(friendData.getDynamicData().getUpdateTime());
				}
				catch (Exception ignored) {
				}

				// The title has the form "<prefix><display name>|<speed>|Last Seen <time>", with
				// empty parts kept between the separators.
				String newTitle = markerText + friendData.getFriendInformation().getDisplayName() + "|" + markerSpeed + "|" + markerTime;
				// Only a changed title is written. An open info window is hidden and shown again
				// so it redraws the new text.
				if (!newTitle.equals(marker.getTitle())) {
					marker.setTitle(newTitle);
					if (marker.isInfoWindowShown()) {
						marker.hideInfoWindow();
						marker.showInfoWindow();
					}
				}
			}
		});
	}

	private void loadImageForMarkerInBackground(final EvsFriendsManager.FriendData friendData,
												final boolean markerAlreadyExists) {
		offlineMarkerImageLoaderHandler.post(new Runnable() {
			@Override
			public void run() {
				String imageURL = null;
				Bitmap friendImage = null;
				final FriendInformation friendInfo = friendData.getFriendInformation();

				if (friendInfo != null) {
					// Rewrites an http image URL to https before it is used as the download
					// address and cache key. Without friend information the URL stays null and the
					// default image is used.
					imageURL = friendData.getFriendInformation().getImageUrl().replace("http://", "https://");
				}

				View view = getView();
				if (view != null) {
					// A cached picture is reapplied only for a new marker. An uncached URL is
					// downloaded even when the marker already exists.
					if (urlToBitmapCache.containsKey(imageURL)) {
						if (!markerAlreadyExists) {
							friendImage = urlToBitmapCache.get(imageURL);
						}
					} else {
						friendImage = getBitmapFromUrl(imageURL);
					}

					final Bitmap finalBitmap = friendImage;
					// The icon is set back on the view's queue. The marker is looked up again
					// because it may have been deleted while the image loaded.
					view.post(new Runnable() {
						@Override
						public void run() {
							Marker marker = markers.get(friendData.getFriendId());
							if (marker != null) {
								// Skips bitmaps that onDestroy has already recycled.
								if (finalBitmap != null && !finalBitmap.isRecycled()) {
									marker.setIcon(BitmapDescriptorFactory.fromBitmap(finalBitmap));
								}
							}
						}
					});
				}
			}
		});
	}

    /**
     * Composes a friend marker: the shared pin background with a circular profile picture inset on
     * it, falling back to the default profile drawable. Results for non-null URLs are cached by
     * URL. Returns null when there is no activity or the download throws IOException.
     */
    final Bitmap getBitmapFromUrl(String imageURL) {
        final Activity activity = getActivity();
        if (activity == null) {
            return null;
        }

        // With a cached entry, no network or drawing work is done.
        if (urlToBitmapCache.containsKey(imageURL)) {
            return urlToBitmapCache.get(imageURL);
        }

        try {
            Bitmap marker = getMarkerBitmap();
            int markermarginsTop = UIUtils.dpToPixels(activity, 2);
            int markermarginsSide = UIUtils.dpToPixels(activity, 9);

            int width = marker.getWidth();
            int height = marker.getHeight();

            int imageMargin = markermarginsSide + markermarginsTop;
            // With the 60 dp pin width and margins of 2 and 9 dp, the picture is 60 − 2×11 = 38 dp
            // square, inset 11 dp from the top-left. At 2 px per dp that is a 76 px image at (22,
            // 22) on a 120 px pin.
            int imageSize = width - (imageMargin * 2);
            Bitmap src = null;
            if (imageURL != null) {
                URL url = new URL(imageURL);
                src = BitmapFactory.decodeStream(url.openConnection().getInputStream());
            }
            // Covers both a null URL and a stream that BitmapFactory could not decode.
            if (src == null) {
                src = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_profile_default);
            }

            Bitmap scaled = Bitmap.createScaledBitmap(src, imageSize, imageSize, false);

            Bitmap bitmap = UIUtils.circleCrop(scaled);

            Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(result);
            // The pin is shared through friendMarkerBitmap, so the layers are drawn only while it
            // has not been recycled.
            if (!marker.isRecycled()) {
                Paint paint = new Paint();
                canvas.drawBitmap(marker, 0, 0, paint);
                canvas.drawBitmap(bitmap, imageMargin, imageMargin, paint);
            }

            // Only the intermediate bitmaps are recycled; the shared pin and the returned result
            // stay alive.
            scaled.recycle();
            bitmap.recycle();
            src.recycle();

            // Only cache downloaded bitmaps
            if (imageURL != null) {
                // Placeholder images are not cached, so a null URL rebuilds its bitmap every time.
                urlToBitmapCache.put(imageURL, result);
            }
            return result;
        } catch (IOException e) {
            Log.d(TAG, "Failed to load friend image from URL: " + imageURL);
            e.printStackTrace();
        }
        return null;
    }

    private Bitmap getMarkerBitmap() {
		// Built once per fragment and reused until onDestroy recycles it.
		if (friendMarkerBitmap != null) {
			return friendMarkerBitmap;
		}

        int markerSize = UIUtils.dpToPixels(getActivity(), 60);
        int markermarginsSide = UIUtils.dpToPixels(getActivity(), 9);
        // The bitmap is 60 dp wide and 69 dp tall; the extra 9 dp leaves room for the pointer
        // below the circle.
        int bitmapHeight = markerSize + markermarginsSide;

        Bitmap bitmap = Bitmap.createBitmap(
                markerSize,
                markerSize + markermarginsSide,
                Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        // create clear background
        paint.setColor(getResources().getColor(R.color.phoneWhite));
        paint.setShadowLayer(UIUtils.dpToPixels(getActivity(), 6), 0, 0, getResources().getColor(R.color.phoneDisabledBackground));
        // The margin terms in the center cancel out, so the white disc is centered at markerSize/2
        // with radius markerSize/2 − 9 dp, which is 30 dp and 21 dp for a 60 dp pin.
        canvas.drawCircle(markerSize / 2 - markermarginsSide + markermarginsSide, markerSize / 2 - markermarginsSide + markermarginsSide, markerSize / 2 - markermarginsSide, paint);

        // bottom triangle
        Path triangle = new Path();

        // The triangle gets a smaller shadow shifted 5 dp down, unlike the centered shadow on the
        // disc.
        paint.clearShadowLayer();
        paint.setShadowLayer(UIUtils.dpToPixels(getActivity(), 3), 0, UIUtils.dpToPixels(getActivity(), 5), getResources().getColor(R.color.phoneDisabledBackground));

		// draw the bottom triangle part of the icon
		float halfSize = markerSize / 2;
		// halfSize comes from integer division first. For 60 dp the triangle runs from (13.5, 42)
		// down to the tip at (30, 60) and back up to (46.5, 42), in dp.
		triangle.moveTo(halfSize * 0.45f, markerSize - (markermarginsSide * 2));
		triangle.lineTo(halfSize, bitmapHeight - markermarginsSide);
		triangle.lineTo(halfSize * 0.55f + halfSize, markerSize - (markermarginsSide * 2));
		triangle.lineTo(halfSize * 0.45f, markerSize - (markermarginsSide * 2));

		canvas.drawPath(triangle, paint);


		this.friendMarkerBitmap = bitmap;

		return friendMarkerBitmap;
	}

	private void moveToMyLocation() {
		// Does nothing until both a fix and the map exist.
		Location loc = ManagerFactory.locationManager.getLastKnownLocation();
		if (loc != null && googleMap != null) {
			CameraUpdate cameraFocus =
					CameraUpdateFactory.newLatLngZoom(new LatLng(loc.getLatitude(), loc.getLongitude()), DEFAULT_ZOOM);
			googleMap.animateCamera(cameraFocus);
		}
	}

	private void requestBluetoothAndConnect() {
		// reset scaling animation
		UIUtils.animate(minimizedDashboardWidget).scaleX(1f).scaleY(1f).setDuration(150).setListener(null);

		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// With no adapter or Bluetooth turned off, only the system enable request is shown, and
		// this call ends there.
		if (adapter == null || !adapter.isEnabled()) {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			getActivity().startActivityForResult(enableBtIntent, REQUEST_CODE_TURN_BLUETOOTH_ON);
			return;
		}
		String autoConnect = EvsPhonePreferencesManager.getInstance().getString(EvsPhonePreferencesManager.Keys.CONNECT_BLUETOOTH, null);
		String autoConnectName = EvsPhonePreferencesManager.getInstance().getString(EvsPhonePreferencesManager.Keys.CONNECT_BLUETOOTH_NAME, null);
		// If no glasses name is stored, the stored CONNECT_BLUETOOTH value is shown in its place.
		if (autoConnectName == null) {
			autoConnectName = autoConnect;
		}

		// The stored value "None" is treated the same as having no glasses configured.
		if (autoConnect != null && autoConnect.equals("None")){
			autoConnect = null;
		}

		// With nothing configured, the user is sent to initial setup instead of seeing a connect
		// dialog.
		if (autoConnect == null) {
			PhoneLog.i(getActivity(), TAG, "Open Initial Setup: requestBluetoothAndConnect");
			Intent intent = new Intent(getActivity(), InitialSetupActivity.class);
			getActivity().startActivity(intent);

			PhoneGAManager.triggerAction(PhoneGACategory.glasses, PhoneGALabel.reconfigured, PhoneGAAction.button_tapped);
		}
		else {
			IGlassesService glasses = getBaseActivity().getBTService();
			BluetoothDevice device = null;
			if (glasses != null) {
				device = glasses.getConnectedDevice();
			}
			// Prefers the name of the currently connected device and falls back to the stored
			// name.
			showConnectReconfigureDialog((device != null ? device.getName() : autoConnectName));
		}
	}

	private void showConnectReconfigureDialog(String glassesName) {
		final IGlassesService glasses = getBaseActivity().getBTService();
		// Configured glasses get "Cancel" and "Connect" buttons; otherwise the dialog offers setup
		// in a vertical button layout.
		final boolean hasAutoConnect = ManagerFactory.glassesManager.hasConfiguredGlasses();
		FragmentActivity activity = getActivity();

		CustomDialog.Builder dialogBuilder = new CustomDialog.Builder(activity)
				.setTitle(R.string.connect_glasses)
				.setMessage(String.format(getResources().getString(hasAutoConnect ?
						R.string.connect_glasses_description : R.string.configure_glasses_description), glassesName));

		if (hasAutoConnect) {
			dialogBuilder.addAction(R.string.cancel);
			dialogBuilder.addAction(R.string.connect, new CustomDialog.DialogListener() {
				@Override
				public void buttonTapped(CustomDialog dialog, View button) {
					// Connecting only resets the service's retry counter.
					glasses.resetRetriesAttempt();
				}
			});
		}
		else {
			dialogBuilder.verticalButtonsLayout();
			dialogBuilder.addAction(R.string.configure_glasses, new CustomDialog.DialogListener() {
				@Override
				public void buttonTapped(CustomDialog dialog, View button) {
					PhoneGAManager.triggerAction(PhoneGACategory.glasses, PhoneGALabel.reconfigured, PhoneGAAction.button_tapped);

					PhoneLog.i(getActivity(), TAG, "Open Initial Setup: showConnectReconfigureDialog");
					Intent intent = new Intent(getActivity(), InitialSetupActivity.class);
					getActivity().startActivity(intent);
				}
			});

			dialogBuilder.addAction(R.string.cancel);
		}

		dialogBuilder.show();
	}

	private void showCancelMediaDialog() {
		FragmentActivity activity = getActivity();
		CustomDialog.Builder builder = new CustomDialog.Builder(activity).setTitle(R.string.cancel_media_download)
				.setMessage(R.string.cancel_media_download_description);
		builder.addAction(R.string.continue_downloading);
		// "Continue downloading" just closes the dialog; the warning-styled "Stop" button cancels
		// the media download.
		builder.addAction(R.string.stop, CustomDialog.Action.ActionType.WARNING, new CustomDialog.DialogListener() {
			@Override
			public void buttonTapped(CustomDialog dialog, View button) {
				ManagerFactory.mediaManager.cancelMediaDownload();
			}
		});

		builder.show();
	}

	private void connectionRejected() {
		// While a rejection dialog is already tracked, further rejections are ignored.
		if (connectionRejectedDialog != null) {
			return;
		}

		FragmentActivity activity = getActivity();
		CustomDialog.Builder dialogBuilder = new CustomDialog.Builder(activity)
				.setTitle(R.string.error)
				.setMessage(R.string.glasses_rejected_connection);

		dialogBuilder.addAction(R.string.cancel, new CustomDialog.DialogListener() {
			@Override
			public void buttonTapped(CustomDialog dialog, View button) {
				connectionRejectedDialog = null;
			}
		});
		dialogBuilder.addAction(R.string.reconfigure, new CustomDialog.DialogListener() {
			@Override
			public void buttonTapped(CustomDialog dialog, View button) {
				PhoneGAManager.triggerAction(PhoneGACategory.glasses, PhoneGALabel.reconfigured, PhoneGAAction.button_tapped);

				PhoneLog.i(getActivity(), TAG, "Open Initial Setup: connectionRejected");
				Intent intent = new Intent(getActivity(), InitialSetupActivity.class);
				getActivity().startActivity(intent);
				connectionRejectedDialog = null;
			}
		});

		// Storing the shown dialog turns on the duplicate guard at the top of this method.
		connectionRejectedDialog = dialogBuilder.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only logs whether the Bluetooth enable request succeeded; it starts no connection.
		if (requestCode == REQUEST_CODE_TURN_BLUETOOTH_ON) {
			if (resultCode == Activity.RESULT_OK) {
				PhoneLog.i(getActivity(), "App", "Request bluetooth succeeded");
			} else {
				PhoneLog.i(getActivity(), "App", "Request bluetooth failed");
			}
		}
	}

	private void assignClickListeners(View view) {
		view.findViewById(R.id.btnMenu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((HomeScreenActivity) getActivity()).toggleMenu();
				PhoneGAManager.triggerAction(PhoneGACategory.home, PhoneGALabel.more, PhoneGAAction.button_tapped);
			}
		});

		rideHistoryButton = (ButtonWithDecorator) view.findViewById(R.id.btnRideHistory);
		rideHistoryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((HomeScreenActivity) getActivity()).displayFragment("RidesFragment", R.anim.enter_from_bottom, R.anim.scale_down, R.anim.scale_up, R.anim.exit_to_bottom);
				PhoneGAManager.triggerAction(PhoneGACategory.home, PhoneGALabel.rides, PhoneGAAction.button_tapped);
			}
		});

		// Sets the initial pending-post badge; later changes come through the live query in
		// changed.
		int pendingPostCount = CouchManager.instance.getRidesRepository().getPendingPostRidesCount();
		rideHistoryButton.setDecoratorText(pendingPostCount > 0 ? "" + pendingPostCount : null);

		routesButton = (ButtonWithDecorator) view.findViewById(R.id.btnRoutes);
		routesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((HomeScreenActivity) getActivity()).displayFragment("PhoneRoutes", R.anim.enter_from_bottom, R.anim.scale_down, R.anim.scale_up, R.anim.exit_to_bottom);
				PhoneGAManager.triggerAction(PhoneGACategory.home, PhoneGALabel.routes, PhoneGAAction.button_tapped);
			}
		});

		int updatesRequired = CouchManager.instance.getRoutesRepository().getRoutesRequireUpdateCount();
		// Same rule as in onResume: "!" when any route needs an update.
		if (updatesRequired > 0) {
			routesButton.setDecoratorText("!");
		} else {
			routesButton.setDecoratorText(null);
		}

		view.findViewById(R.id.btnTraining).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((HomeScreenActivity) getActivity()).displayFragment("WorkoutFragment", R.anim.enter_from_bottom, R.anim.scale_down, R.anim.scale_up, R.anim.exit_to_bottom);
				PhoneGAManager.triggerAction(PhoneGACategory.home, PhoneGALabel.workouts, PhoneGAAction.button_tapped);
			}
		});

		mediaButton = (ButtonWithDecorator) view.findViewById(R.id.btnMedia);
		// Called right after mediaButton is set, because updateMediaBadgeIcon returns early while
		// the button is null.
		updateMediaBadgeIcon();
		mediaButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HomeScreenActivity act = (HomeScreenActivity) getActivity();
				boolean isRtl = act.isRightToLeftApplication();

				// Right-to-left layouts slide the media screen in from the left instead of the
				// right.
				if (isRtl) {
					act.displayFragment("MediaFragment", R.anim.enter_from_left, R.anim.scale_down, R.anim.scale_up, R.anim.exit_to_left, true);
				}
				else {
					act.displayFragment("MediaFragment", R.anim.enter_from_right, R.anim.scale_down, R.anim.scale_up, R.anim.exit_to_right, true);
				}
				PhoneGAManager.triggerAction(PhoneGACategory.home, PhoneGALabel.media, PhoneGAAction.button_tapped);
			}
		});
	}

	private void updateLiveFriendsMode() {
		// Returns early until the delayed view setup has created the dashboard widget.
		if (getContext() == null || minimizedDashboardWidget == null) {
			return;
		}

		// A missing preference means not sharing.
		liveFriendsAreActive = EvsPhonePreferencesManager.getInstance().getBoolean(EvsPhonePreferencesManager.Keys.SHARE_LOCATION_WITH_FRIENDS, false);

		if (liveFriendsAreActive) {
			final String dueStr2 = SettingsSocialFragment.FriendsDueDateLong2Str();

			// The widget text is "friends live until" followed by the sharing due date.
			String updateMessage = getContext().getResources().getString(
					R.string.friends_live_until) + " " + dueStr2;
			minimizedDashboardWidget.updateLiveFriendsUI(true, updateMessage);
		}
		else {
			minimizedDashboardWidget.updateLiveFriendsUI(false, getString(R.string.friends_not_sharing));
		}

		// Removes the range circle once sharing ends; locationChanged redraws it only after
		// sharing is active again.
		if (myLocationCircle != null && !liveFriendsAreActive) {
			myLocationCircle.remove();
			myLocationCircle = null;
		}
	}

	private void updateMediaBadgeIcon() {
		if (mediaButton == null) {
			return;
		}

		int mediaCount = ManagerFactory.mediaManager.getMediaLeftToDownloadCount();
		// The badge shows the count of media still to download, or nothing at 0.
		mediaButton.setDecoratorText(mediaCount > 0 ? "" + mediaCount : null);
	}

	private void updateGooglemapPadding() {
		if (googleMap == null) {
			return;
		}

		// Manually measure the mapView so the padding will work on first time
		DisplayMetrics dm = getActivity().getResources().getDisplayMetrics();
		mapView.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.AT_MOST),
						View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.AT_MOST));

		// Keeps the top 130 dp and bottom 60 dp of the map out of the map's usable area, so camera
		// centering and controls account for the overlay.
		int padding = UIUtils.dpToPixels(getActivity(), 130);
		int paddingBottom = UIUtils.dpToPixels(getActivity(), 60);

		googleMap.setPadding(0, padding, 0, paddingBottom);
	}

	private void updatePowerSavingMode() {
		Context context = getContext();
		// Returns early until the overlay views exist.
		if (context == null || powerSavingModeText == null) {
			return;
		}

		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		boolean isInPowerSavingMode = false;
		// Power-save mode is only queried on API 21 and above; older devices always hide the
		// power-saving label.
		if (Build.VERSION.SDK_INT >= 21) {
			isInPowerSavingMode = powerManager.isPowerSaveMode();
		}

		boolean isIgnoringBatteryOptimizations = checkBatteryOptimization(false);

		powerSavingModeText.setVisibility(isInPowerSavingMode ? View.VISIBLE : View.GONE);
		// The battery label shows unless the app ignores battery optimizations; below API 23 the
		// check returns false, so it always shows there.
		batteryOptimizedText.setVisibility(isIgnoringBatteryOptimizations ? View.GONE : View.VISIBLE);

		batteryOptimizedText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears the "already requested" flag so that the tap can show the system request
				// again.
				EvsPhonePreferencesManager.getInstance().remove(EvsPhonePreferencesManager.Keys.REQUESTED_BATTERY_OPTIMIZATION);
				checkBatteryOptimization(true);
			}
		});
	}

	/**
	 * Returns whether the app is ignoring battery optimizations. When requested by the user and not yet
	 * asked before, opens the system request to ignore battery optimizations.
	 */
	private boolean checkBatteryOptimization(boolean isFromUserAction) {
		final Context context = getActivity();
		if (context == null) {
			// A missing context or power manager reports true, which hides the battery label.
			return true;
		}

		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		if (powerManager == null) {
			return true;
		}

		boolean isIgnoringBatteryOptimizations = false;
		if (Build.VERSION.SDK_INT >= 23) {
			isIgnoringBatteryOptimizations = powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
		}

		// The request is made only for a user tap, while optimizations still apply, and when it
		// has not been requested before; the flag is set once permission is granted.
		if (isFromUserAction && !isIgnoringBatteryOptimizations && !EvsPhonePreferencesManager.getInstance().getBoolean(
				EvsPhonePreferencesManager.Keys.REQUESTED_BATTERY_OPTIMIZATION, false)) {
			ManagerFactory.permissionsManager.requestPermissions(new PermissionsManager.PermissionsRequest(IPermissionsManager.Permission.BATTERY_OPTIMIZATION) {
				@Override
				public void permissionsGranted(IPermissionsManager.Permission permission) {
					EvsPhonePreferencesManager.getInstance().putBoolean(
							EvsPhonePreferencesManager.Keys.REQUESTED_BATTERY_OPTIMIZATION, true);

					@SuppressLint("BatteryLife")
					Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
					// The system dialog needs the app's package as a "package:" data URI to know
					// which app to exempt.
					intent.setData(Uri.parse("package:" + context.getPackageName()));
					context.startActivity(intent);
				}

				@Override
				public void permissionsDenied(IPermissionsManager.Permission permission) {
				}
			});

		}

		return isIgnoringBatteryOptimizations;
	}

	/**
	 * Media list was changed
	 */
	@Override
	public void onMediaChanged() {

	}

	/**
	 * Media requires to be downloaded
	 */
	@Override
	public void mediaRequireToDownload(List<MediaData> media) {
		// New media to download changes the count, so the badge is refreshed.
		updateMediaBadgeIcon();
	}

	/**
	 * Media was deleted
	 */
	@Override
	public void mediaDeleted(Set<MediaData> media) {

	}

	/**
	 * Media download state was changed
	 */
	@Override
	public void mediaStateChanged(MediaManager.MediaDownloadState mediaDownloadState) {

	}

	/**
	 * Media download progress was changed
	 */
	@Override
	public void downloadProgress(MediaData data) {

	}

	/**
	 * Media download completed
	 */
	@Override
	public void downloadCompleted(MediaData data) {
		// A finished download lowers the count left, so the badge is refreshed.
		updateMediaBadgeIcon();
	}

	@Override
	public void onDashboardFriendsClicked() {
		// Re-reads the preference instead of trusting the cached flag, since sharing may have
		// changed elsewhere.
		liveFriendsAreActive = EvsPhonePreferencesManager.getInstance().getBoolean(EvsPhonePreferencesManager.Keys.SHARE_LOCATION_WITH_FRIENDS,
				false);

		if (liveFriendsAreActive) {
			// Opens the settings screen on its Social tab in a single-fragment activity, sliding
			// in from the bottom.
			Intent intent = new Intent( getActivity(), SingleFragmentActivity .class );

			intent.putExtra( "com.zalrafen.single.extra.fragmentTag",
					"SettingsTabbedFragment" );

			intent.putExtra( "SelectedTab", "Social" );
			intent.putExtra( "com.zalrafen.single.extra.animateIn", R.anim.scale_up );
			intent.putExtra( "com.zalrafen.single.extra.animateOut", R.anim.exit_to_bottom );

			getActivity().startActivity( intent );
			getActivity().overridePendingTransition(R.anim.enter_from_bottom, R.anim.scale_down);
		} else {
			// Friends share location is turned off.
			// Show live friends activation popup.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// When sharing is off, the activation popup is shown instead, posted to
					// mHandler.
					EvsFriendsManager.getFriendsActivationBuilder(getActivity()).show();
				}
			});
		}
	}

	/**
	 * Updates the live friends mode if the friends configuration was updated
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only the sharing flag and the friends JSON config change the widget text and circle;
		// other keys are ignored.
		if (key.equals(EvsPhonePreferencesManager.Keys.SHARE_LOCATION_WITH_FRIENDS.getName())
				|| (key.equals(EvsPhonePreferencesManager.Keys.FRIENDS_JSON_CONFIG.getName()))) {
			updateLiveFriendsMode();
		}
	}
}
