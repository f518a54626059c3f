/*
 * Shows either a stored route or a recorded ride on a Google map, with its name and statistics,
 * and lets the user upload a route to the glasses or remove it over Bluetooth. The route id or
 * ride id extra in the launch intent decides the mode. The matching load method reads the entity
 * from the Couchbase repositories, fills the labels, and draws it into the map view through
 * ImageFromMapLoader. It also requests the map, so onMapReady can later add a ride's stored route.
 * Progress and the on-glasses label are refreshed from RoutesReceiver callbacks and from glasses
 * messages on the shared BluetoothEventBus, and lifecycle calls are forwarded to the map view and
 * the receiver.
 */
package com.zalrafen.phone.ride.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.bt.service.AndroidBtManagerService;
import com.zalrafen.phone.ride.bt.service.AndroidBtRfClientChannel;
import com.zalrafen.phone.ride.bt.service.BluetoothEventBus;
import com.zalrafen.phone.ride.bt.service.IGlassesService;
import com.zalrafen.phone.ride.data.MapData;
import com.zalrafen.phone.ride.data.RideMapData;
import com.zalrafen.phone.ride.data.RouteMapData;
import com.zalrafen.phone.ride.data.repository.IRideEntity;
import com.zalrafen.phone.ride.data.repository.IRouteEntity;
import com.zalrafen.phone.ride.data.repository.couchbase.CouchManager;
import com.zalrafen.phone.ride.receivers.DownloadState;
import com.zalrafen.phone.ride.receivers.RoutesReceiver;
import com.zalrafen.phone.ride.utils.DistanceUnits;
import com.zalrafen.phone.ride.utils.ZalrafenApi;
import com.zalrafen.phone.ride.utils.FileUtils;
import com.zalrafen.phone.ride.utils.ImageFromMapLoader;
import com.zalrafen.phone.ride.utils.OptionsFloatingActionButton;
import com.zalrafen.phone.ride.utils.PhoneToast;
import com.zalrafen.phone.ride.utils.UIUtils;
import com.zalrafen.phone.ride.widgets.CustomDialog;
import com.zalrafen.phone.ride.widgets.CustomProgressBar;
import com.zalrafen.shared.events.fromGlasses.OutMsgType;
import com.zalrafen.shared.events.toGlasses.RoutesRequestEvent;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RouteMapActivity extends BaseActivity implements OnMapReadyCallback, RoutesReceiver.ReceivedListener, OptionsFloatingActionButton.ItemSelectedListener<Integer> {

    /**
     * rideDistanceLabel, movingTimeLabel and averageSpeedLabel are looked up only inside
     * rideDataLayout; rideDistanceLabel also shows the route length in route mode.
     */
    public TextView routeNameLabel, difficultyLabel, movingTimeLabel, averageSpeedLabel, rideDistanceLabel, onGlassesLabel;
    public RelativeLayout rideDataLayout;
    public MapView mapView;
    public GoogleMap googleMap;
    public CustomProgressBar glassesProgressBar;
    public ImageFromMapLoader imageFromMapLoader;
    public View mapOverlay;
    /**
     * Set only by loadRideData, and only when the repository returns a ride whose id matches; a
     * null value here means the screen is not in ride mode.
     */
    public RideMapData rideMapData;
    /**
     * Set by loadRouteData in route mode, or by onMapReady in ride mode when the ride references a
     * stored route; the glasses callbacks refresh the on-glasses label only when it is set.
     */
    public RouteMapData routeMapData;
    public RoutesReceiver routesReceiver;
    public boolean blackTheme;
    /**
     * Starts at 0 and is compared against the selected item in itemSelected, so choosing any of
     * the four listed types the first time is applied.
     */
    public int mapType;

    public static final String TAG = "RouteMapActivity";

    /**
     * Intent extra keys; if both extras are given, the route is loaded first, then the ride, and
     * the actions button ends up hidden.
     */
    public static final String RIDE_ID = "rideId";
    public static final String ROUTE_ID = "routeId";

    @Override
    public String getTag() {
        return TAG;
    }

    /**
     * Registered in onCreate for upload, delete and list results; an upload or delete result
     * triggers a new list request, and the list result then reloads the shown route.
     */
    public BluetoothEventBus.BluetoothDataListener bluetoothDataListener = new BluetoothEventBus.BluetoothDataListener() {
        @Override
        public void onDataReceived(OutMsgType type, byte[] data, byte[] responseId)
        {
            if (type == OutMsgType.routesListResult) {
                // Posts to the main looper so the reload, which touches views, runs on the UI
                // thread whichever thread delivers the callback.
                Handler handler = new Handler(Looper.getMainLooper());
                final long delayMillis = 300;
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run() {
                        // In ride mode routeMapData is only set from onMapReady when the ride has
                        // a stored route.
                        if (routeMapData != null && rideMapData == null) {
                            // Reloading replaces routeMapData with a fresh instance, re-reads the
                            // entity from the repository, and redraws the labels and map.
                            loadRouteData(routeMapData.getId());
                        }
                    }
                }, delayMillis);

            } else {
                //request routes list again if wrong msg received
                RoutesRequestEvent getRoutesRequest = new RoutesRequestEvent(RoutesRequestEvent.RouteAction.LIST_REQUEST);
                // Reached for any type other than routesListResult, such as the upload and delete
                // results this listener was registered for.
                AndroidBtManagerService.sendMessageToGlasses(RouteMapActivity.this, getRoutesRequest);
            }
        }
    };


    @Override
    public void onCreate(@Nullable Bundle savedInstanceStateIgnored) {
        super.onCreate(savedInstanceStateIgnored);
        imageFromMapLoader = new ImageFromMapLoader();

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The loader is initialised before the layout is inflated; onDestroy releases it.
        imageFromMapLoader.init(this);
        setContentView(R.layout.activity_route_map);

        mapView = (MapView) findViewById(R.id.mapViewRoute);
        routeNameLabel = (TextView) findViewById(R.id.txtTrainingName);
        rideDataLayout = (RelativeLayout) findViewById(R.id.layoutRideInfo);
        glassesProgressBar = (CustomProgressBar)findViewById(R.id.progressGlasses);
        // Kept local because only the click listener below and the mode checks need it.
        ImageButton actionsButton = (ImageButton) findViewById(R.id.btnActions);
        //these labels exist only when rideDataLayout exists
        if (rideDataLayout != null){
            rideDistanceLabel = (TextView)rideDataLayout.findViewById(R.id.txtDistance);
            movingTimeLabel = (TextView)rideDataLayout.findViewById(R.id.txtMovingTime);
            averageSpeedLabel = (TextView)rideDataLayout.findViewById(R.id.txtAverageSpeed);
        }
        difficultyLabel = (TextView) findViewById(R.id.txtDifficulty);
        onGlassesLabel = (TextView) findViewById(R.id.txtOnGlasses);

        routesReceiver = new RoutesReceiver(this);
        routesReceiver.setRoutesListener(this);

        // Four map types are offered; mapType tracks the current choice so reselecting it does
        // nothing.
        OptionsFloatingActionButton mapFloatingButton = (OptionsFloatingActionButton)UIUtils.findViewById(this,R.id.optionFAB);
        OptionsFloatingActionButton.Item<Integer> hybridItem = new OptionsFloatingActionButton.Item<>(Integer.valueOf(GoogleMap.MAP_TYPE_HYBRID), R.string.hybrid, R.drawable.ic_map_hybrid);
        List<OptionsFloatingActionButton.Item<Integer>> mapItems = new ArrayList<>();
        mapItems.add(new OptionsFloatingActionButton.Item<>(Integer.valueOf(GoogleMap.MAP_TYPE_NORMAL), R.string.map, R.drawable.ic_map_map));
        mapItems.add(new OptionsFloatingActionButton.Item<>(Integer.valueOf(GoogleMap.MAP_TYPE_SATELLITE), R.string.satellite, R.drawable.ic_map_sattelite));
        mapItems.add(hybridItem);
        mapItems.add(new OptionsFloatingActionButton.Item<>(Integer.valueOf(GoogleMap.MAP_TYPE_TERRAIN), R.string.terrain, R.drawable.ic_map_terrain));
        mapFloatingButton.setItems(mapItems);
        mapFloatingButton.setItemSelectedListener(this);

        Intent activityStartedIntent = getIntent();
        if (activityStartedIntent != null) {
            if (mapView != null) {
                // Given a new empty Bundle, so no saved map view state is restored.
                mapView.onCreate(new Bundle());

                String routeId = activityStartedIntent.getStringExtra(ROUTE_ID);
                String rideId = activityStartedIntent.getStringExtra(RIDE_ID);

                if (routeId != null){
                    loadRouteData(routeId);
                    if(actionsButton != null){
                        actionsButton.setVisibility(View.VISIBLE);
                    }
                }

                if (rideId != null){
                    loadRideData(rideId);
                    if(actionsButton != null){
                        actionsButton.setVisibility(View.GONE);
                    }
                }

                // These calls assume the layout contains rideDataLayout, since movingTimeLabel and
                // averageSpeedLabel are only assigned from it.
                movingTimeLabel.setVisibility(rideId != null ? View.VISIBLE : View.GONE);
                averageSpeedLabel.setVisibility(rideId != null ? View.VISIBLE : View.GONE);
                difficultyLabel.setVisibility(View.GONE);
                ((ViewGroup)onGlassesLabel.getParent()).setVisibility(routeId != null ? View.VISIBLE : View.GONE);

                if (actionsButton != null) {
                    actionsButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            actionsButtonClicked();
                        }
                    });
                }
            }
        }

        // Paired with the removal in onDestroy so the shared bus does not keep calling into a
        // finished activity.
        BluetoothEventBus.instance.addBluetoothDataListener(bluetoothDataListener,OutMsgType.routeUploadResult, OutMsgType.routeDeleteResult, OutMsgType.routesListResult);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        imageFromMapLoader.destroy();
        BluetoothEventBus.instance.removeBluetoothDataListener(bluetoothDataListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
        // Receivers are registered only between onResume and onPause, so callbacks arrive only
        // while the screen is in the foreground.
        routesReceiver.unregisterReceivers();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        routesReceiver.registerReceivers();
    }

    /**
     * Called after each getMapAsync from the load methods, so it can run more than once; it always
     * measures rideDataLayout against the screen size and adds the ride's stored route only in
     * ride mode.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        int width = View.MeasureSpec.makeMeasureSpec(displayMetrics.widthPixels, View.MeasureSpec.AT_MOST);
        int height = View.MeasureSpec.makeMeasureSpec(displayMetrics.heightPixels, View.MeasureSpec.AT_MOST);

        rideDataLayout.measure(width, height);

        if(rideMapData == null){
            return;
        }
        IRideEntity rideEntity = rideMapData.getData();

        String routeId = rideEntity.getRouteId();
        // routeId comes from the ride and may point to no stored route, in which case only the
        // ride is drawn.
        IRouteEntity routeEntity = CouchManager.instance.getRoutesRepository().getEntityById(routeId);
        if (routeEntity != null){

            // Built with false as the third argument, where loadRouteData passes true, plus a
            // green colour and a green default marker (hue 120), so the planned route is drawn
            // alongside the ride.
            routeMapData = new RouteMapData(this, routeEntity, false, getResources().getColor(R.color.phoneGreen), BitmapDescriptorFactory.defaultMarker(120), 5);
            routeMapData.setRouteText(routeEntity.getName());

            // 32 dp of camera padding here, against 64 dp for the main ride or route drawing.
            int padding = UIUtils.dpToPixels(this, 32);
            ImageFromMapLoader.build().load(routeMapData)
                    .setCameraPadding(padding)
                    .addRouteMarkers()
                    .using(imageFromMapLoader)
                    .into(mapView);
        }
    }

    @Override
    public void downloadFailed(String reason) {
        glassesProgressBar.setVisibility(View.GONE);
        if (routeMapData != null) updateOnGlassesState(routeMapData.getData().isOnGlasses());
    }

    @Override
    public void downloadRouteData(MapData mapData, DownloadState result, int routeNum) {
        glassesProgressBar.setVisibility(View.GONE);
        if (routeMapData != null) updateOnGlassesState(routeMapData.getData().isOnGlasses());
    }

    /**
     * Fills the ride statistics and draws the ride; the map is requested so onMapReady can look up
     * the ride's stored route.
     */
    private void loadRideData(String rideId){
        IRideEntity rideEntity = CouchManager.instance.getRidesRepository().findRideEntityByRideId(rideId);

        // The lookup can return no entity, or one whose id is unset or different; rideMapData is
        // then left unset and the screen stays empty.
        if (rideEntity == null || !rideId.equals(rideEntity.getRideId())) {
            return;
        }
        rideMapData = new RideMapData(this, rideEntity, false);

        // The user's distance units drive how distance and speed are formatted; moving time is
        // formatted from seconds.
        DistanceUnits distanceUnits = ZalrafenApi.getDistanceUnits(this);
        rideDistanceLabel.setText(UIUtils.formatDistance(rideEntity.getDistanceMeters(), distanceUnits, false));
        averageSpeedLabel.setText(UIUtils.speedToString(rideEntity.getAverageSpeedInKPH(), distanceUnits));
        movingTimeLabel.setText(UIUtils.secondsToString(rideEntity.getMovingTimeSecs()));

        routeNameLabel.setText(rideEntity.getRideName());

        mapView.getMapAsync(this);
        int padding = UIUtils.dpToPixels(this, 64);
        ImageFromMapLoader.build().load(rideMapData)
                .setCameraPadding(padding)
                .addRouteMarkers()
                .using(imageFromMapLoader)
                .into(mapView);
    }

    /**
     * Requires that id exists in the routes repository, because the result is dereferenced without
     * a null check.
     */
    private void loadRouteData(String id){
        IRouteEntity routeEntity = CouchManager.instance.getRoutesRepository().getEntityById(id);
        routeMapData = new RouteMapData(this, routeEntity, true);
        DistanceUnits distanceUnits = ZalrafenApi.getDistanceUnits(this);

        routeNameLabel.setText(routeEntity.getName());
        float length = routeMapData.getData().getLengthMeters();
        rideDistanceLabel.setText(UIUtils.formatDistance(length, distanceUnits, false));
        updateRouteDifficulty(routeEntity.getDifficulty());
        // The on-glasses label reflects the repository entity at load time, which is why the
        // listener reloads the route after each list result.
        updateOnGlassesState(routeEntity.isOnGlasses());

        mapView.getMapAsync(this);
        int padding = UIUtils.dpToPixels(this, 64);
        ImageFromMapLoader.build().load(routeMapData)
                .setCameraPadding(padding)
                .addRouteMarkers()
                .using(imageFromMapLoader)
                .into(mapView);
    }

    //Called from ActionSheet Button
    private void uploadRouteToGlasses(){
        // The filename is taken from the route URL before the connection check; the check itself
        // fetches the Bluetooth service again and tests it for a connection.
        String filename = FileUtils.getFilenameFromRouteUrl(routeMapData.getData().getRouteUrl());
        IGlassesService ms = getBTService();
        if(!isValidUpdateRoutes()){
            // The click handler has already shown the progress bar, so a failed check must hide it
            // again and clear the uploading flag.
            routeMapData.getData().setUploadingToGlasses(false);
            glassesProgressBar.setVisibility(View.GONE);
            return;
        }

        glassesProgressBar.setVisibility(View.VISIBLE);

        // The file is expected under the default routes directory; if the upload call does not
        // report OK only a toast is shown, and only the RoutesReceiver callbacks hide the bar
        // afterwards.
        if (!ms.uploadRoute(routeMapData.getData().getId(), FileUtils.getDefaultRoutesDir(this) + File.separatorChar + filename).OK) {
            PhoneToast.from(this).setMessage(R.string.error_uploading_route_to_glasses).setType(PhoneToast.ERROR).show();
        }
    }

    //Called from ActionSheet Button
    private void removeRouteFromGlasses(){
        if(!isValidUpdateRoutes()){
            routeMapData.getData().setUploadingToGlasses(false);
            glassesProgressBar.setVisibility(View.GONE);
            return;
        }

        glassesProgressBar.setVisibility(View.VISIBLE);

        // Routes not marked glasses-only are treated as OSM routes, which selects the filename
        // form used in the delete request.
        boolean osmRoute = !routeMapData.getData().isGlassesOnlyRoute();
        String filename = FileUtils.getFilenameFromRouteUrl(routeMapData.getData().getRouteUrl(), osmRoute);
        RoutesRequestEvent deleteRoutesReq = new RoutesRequestEvent(RoutesRequestEvent.RouteAction.DELETE_ROUTE);
        deleteRoutesReq.setRouteName(filename);
        // The reply arrives as routeDeleteResult on the Bluetooth listener, which then asks for a
        // fresh route list.
        AndroidBtManagerService.sendMessageToGlasses(this, deleteRoutesReq);
    }

    private void updateMapColors() {
        // blackTheme is forced to false, so the route name is always drawn in black here.
        blackTheme = false;

        int color = blackTheme ? Color.WHITE : Color.BLACK;
        routeNameLabel.setTextColor(color);
    }

    private void updateRouteDifficulty(IRouteEntity.Difficulty difficultyLevel){
        int imgResourceId = R.drawable.svg_difficulty_easy_blue;
        // Any difficulty other than HARD or MEDIUM keeps the easy icon; a null difficulty would
        // throw NullPointerException in the switch.
        switch (difficultyLevel){
            case HARD: imgResourceId = R.drawable.svg_difficulty_hard_blue;
                break;
            case MEDIUM: imgResourceId = R.drawable.svg_difficulty_medium_blue;
                break;
        }
        difficultyLabel.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(imgResourceId), null,null);
        difficultyLabel.setText(difficultyLevel.getStringResource());
    }

    private void updateOnGlassesState(boolean onGlasses){
        int imgResourceId = R.drawable.ic_route_not_on_glasses;
        int textId = R.string.not_on_glasses;
        if(onGlasses){
            imgResourceId = R.drawable.ic_route_on_glasses;
            textId = R.string.on_glasses;
        }
        // Uses resource ids directly, placing the icon above the text.
        onGlassesLabel.setCompoundDrawablesWithIntrinsicBounds(0, imgResourceId,0,0);
        onGlassesLabel.setText(textId);
    }

    private boolean isValidUpdateRoutes() {
        IGlassesService ms = getBTService();
        // Also shows an error toast when no service is bound or it is not connected, so callers
        // only reset their own UI state.
        boolean glassesConnected = ms != null && ms.getConnectionStatus() == AndroidBtRfClientChannel.eConnectionStatus.Connected;
        if (!glassesConnected) {
            PhoneToast.from(this).setMessage(R.string.error_connect_device).setType(PhoneToast.ERROR).show();
            return false;
        }

        return true;
    }

    /**
     * Reached only from the actions button, which is made visible only in route mode, so
     * routeMapData is expected to be set.
     */
    private void actionsButtonClicked() {
        IGlassesService bt = getBTService();
        boolean isConnected =  bt != null && bt.getConnectionStatus() == AndroidBtRfClientChannel.eConnectionStatus.Connected;
        // Captured once when the sheet opens, so the tap acts on the state shown in the sheet even
        // if the label changes meanwhile.
        final boolean onGlasses = routeMapData.getData().isOnGlasses();

        CustomDialog.Builder customDialog = new CustomDialog.Builder(this).setTitle(routeMapData.getData().getName()).asActionSheet();

        // The single action is either a warning-style remove or a normal upload, and the current
        // connection state is passed as the action's last argument.
        customDialog.addAction(onGlasses ? R.string.remove_from_glasses : R.string.upload_to_glasses,
                onGlasses ? CustomDialog.Action.ActionType.WARNING: CustomDialog.Action.ActionType.NORMAL,
                new CustomDialog.DialogListener() {
                    @Override
                    public void buttonTapped(CustomDialog dialog, View view) {
                        // The bar is shown and started before the action runs; the remove and
                        // upload methods hide it again if the connection check fails.
                        glassesProgressBar.setVisibility(View.VISIBLE);
                        glassesProgressBar.start();
                        if (onGlasses) {
                            removeRouteFromGlasses();
                        } else {
                            uploadRouteToGlasses();
                        }
                    }
                }, isConnected);

        customDialog.show();
    }

    @Override
    public void loginFailed(String reason) {
        glassesProgressBar.setVisibility(View.GONE);
        if (routeMapData != null) updateOnGlassesState(routeMapData.getData().isOnGlasses());
    }

    @Override
    public void routesDownloadCompleted(boolean success) {
        glassesProgressBar.setVisibility(View.GONE);
        if (routeMapData != null) updateOnGlassesState(routeMapData.getData().isOnGlasses());
    }

    @Override
    public void itemSelected(OptionsFloatingActionButton.Item<Integer> item) {
        // Reselecting the current type is ignored; before onMapReady has stored the map, only
        // mapType changes.
        if(item.getData().intValue() == mapType)
        {
            return;
        }
        mapType = item.getData().intValue();
        if(googleMap != null)
        {
            googleMap.setMapType(item.getData().intValue());
        }
    }

}
