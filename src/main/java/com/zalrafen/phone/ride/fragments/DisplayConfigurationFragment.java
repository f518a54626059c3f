/*
 * Lets the user shift and rescale the image on the connected glasses, and shows the position the
 * glasses report back. Taps on the controller widget and on the two zoom buttons become
 * ScreenSetupEvent messages with fixed pixel steps, sent through AndroidBtManagerService. An
 * AdjustmentStateDataAdapter delivers AdjustmentState updates that refresh the X, Y and zoom
 * labels. The adapter is created and registered in onCreateView, unregistered in onPause and
 * registered again in onResume. When the pager page is shown the glasses are asked to draw screen
 * borders, and when it is hidden to remove them.
 */
package com.zalrafen.phone.ride.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrafen.phone.ride.BaseFragment;
import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.bt.service.AndroidBtManagerService;
import com.zalrafen.phone.ride.bt.service.bluetoothevents.AdjustmentStateDataAdapter;
import com.zalrafen.phone.ride.managers.VibrateManager;
import com.zalrafen.phone.ride.utils.ZalrafenApi;
import com.zalrafen.phone.ride.utils.analytics.PhoneGAManager;
import com.zalrafen.phone.ride.widgets.ControllerButtonType;
import com.zalrafen.phone.ride.widgets.ControllerListener;
import com.zalrafen.phone.ride.widgets.ControllerWidget;
import com.zalrafen.shared.events.fromGlasses.AdjustmentState;
import com.zalrafen.shared.events.toGlasses.ScreenSetupEvent;

/**
 * Fragment for display positioning
 */

public class DisplayConfigurationFragment extends BaseFragment
        implements ControllerListener,View.OnClickListener , ViewPagerLifecycleFragment {

    public final static String TAG = "DisplayConfiguration";

    public ControllerWidget controlWidget;
    public ViewGroup positionLayout;
    public TextView positionXTextView;
    public TextView positionYTextView;
    public TextView positionZoomTextView;

    public AdjustmentStateDataAdapter bluetoothDataAdapter;
    /**
     * Tracks whether bluetoothDataAdapter is subscribed. onCreateView and onResume set it and
     * onPause clears it, so an onResume right after onCreateView does not register a second time.
     */
    public boolean registered;

    /**
     * Step sizes in pixels: each arrow tap moves the image by SCREEN_PIX_MOVE, and each zoom
     * gesture changes the scale by SCREEN_PIX_SCALE.
     */
    public final static int SCREEN_PIX_MOVE = 10;
    public final static int SCREEN_PIX_SCALE = 5;
    /**
     * id and title go into the arguments bundle, so they are still available when the system
     * recreates the fragment.
     */
    public static DisplayConfigurationFragment newInstance(int id, String title)
    {
        DisplayConfigurationFragment fragment = new DisplayConfigurationFragment();
        Bundle args = new Bundle();
        args.putInt("id", id);
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onPause() {
        Log.d(TAG,"onPause");
        // The adapter is kept (only onCreateView builds it), so onResume registers it again.
        if (bluetoothDataAdapter!=null) {
            // unsubscribe from bluetooth events
            bluetoothDataAdapter.unregister();
            registered=false;
        }
        ZalrafenApi.updateDeviceInformationIfNeeded(getActivity());
        super.onPause();
    }

    @Override
    public void onResume() {
        Log.d(TAG,"onResume");
        if (bluetoothDataAdapter!=null && !registered){
            bluetoothDataAdapter.register();
            registered=true;
        }

        super.onResume();


    }

    private void sendBorderScreenEvent(boolean show) {
        FragmentActivity activity = getActivity();
        // With no attached activity there is no context to send through, so the event is dropped.
        if (activity == null){
            return;
        }
        ScreenSetupEvent event = new ScreenSetupEvent();
        event.setShowBorders(show);
        AndroidBtManagerService.sendMessageToGlasses(activity,event);
    }

    @Override
    public void viewPagerShown(View view) {
        if (isDetached()){
            return;
        }
        // Only a DashboardPagerView parent gets its tab indicator recoloured; for other views the
        // borders are still requested.
        if (view instanceof DashboardPagerView){
            DashboardPagerView topLevelView = (DashboardPagerView) view;
            topLevelView.tabLayout.setSelectedTabIndicatorColor(
                    getResources().getColor(R.color.tabDisplayConfigBackground));
        }

        // Borders stay on the glasses while this page is visible, and viewPagerHidden turns them
        // off.
        sendBorderScreenEvent(true);
        if (mTracker != null) {
            PhoneGAManager.setScreenName(mTracker, this);
        }
    }

    @Override
    public void viewPagerHidden(View view) {
        sendBorderScreenEvent(false);
    }

    @Override
    public void buttonTapped(ControllerWidget widget, ControllerButtonType type) {
        // Each tap sends a relative step, not an absolute position. UP sends DY -10 and RIGHT
        // sends DX +10; CENTER_LONG sends a scale change of -5 and CENTER_DOUBLE +5. Any other
        // type sends an event with no delta set.
        ScreenSetupEvent event = new ScreenSetupEvent();
        switch (type){
            case UP:
                event.setDY(-SCREEN_PIX_MOVE);
                break;
            case DOWN:
                event.setDY(SCREEN_PIX_MOVE);
                break;
            case LEFT:
                event.setDX(-SCREEN_PIX_MOVE);
                break;
            case RIGHT:
                event.setDX(SCREEN_PIX_MOVE);
                break;
            case CENTER_LONG:
                event.setScaleDxPix(-SCREEN_PIX_SCALE);
                break;
            case CENTER_DOUBLE:
                event.setScaleDxPix(SCREEN_PIX_SCALE);
                break;
        }
        // Every adjustment message also asks for borders, the same request viewPagerShown sends.
        event.setShowBorders(true);
        AndroidBtManagerService.sendMessageToGlasses(getActivity(),event);
    }

    @Override
    public void onClick(View v) {
        // The zoom buttons reuse the controller gestures so that both paths go through
        // buttonTapped: zoom in maps to CENTER_DOUBLE (+5) and zoom out to CENTER_LONG (-5).
        ControllerButtonType buttonType = null;
        switch (v.getId()) {
            case R.id.zoom_in_button:
                buttonType = ControllerButtonType.CENTER_DOUBLE;
                break;
            case R.id.zoom_out_button:
                buttonType = ControllerButtonType.CENTER_LONG;
                break;
        }
        // A short vibration confirms the press before the event is sent.
        VibrateManager.vibrate(getActivity(),VibrateManager.VIBRATE_SHORT);
        buttonTapped(controlWidget,buttonType);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater , ViewGroup container,  Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_display_configuration, container, false);

        controlWidget = (ControllerWidget) contentView.findViewById(R.id.controller_widget);
        controlWidget.setTapListener(this);

        contentView.findViewById(R.id.zoom_in_button).setOnClickListener(this);
        contentView.findViewById(R.id.zoom_out_button).setOnClickListener(this);
        positionLayout = (ViewGroup) contentView.findViewById(R.id.layoutPosition);
        positionXTextView = (TextView) contentView.findViewById(R.id.txtPositionX);
        positionYTextView = (TextView) contentView.findViewById(R.id.txtPositionY);
        positionZoomTextView = (TextView) contentView.findViewById(R.id.txtPositionZoom);

        // Position reports from the glasses are forwarded to updateAdjustmentState; a failure
        // report leaves the labels as they are.
        bluetoothDataAdapter = new AdjustmentStateDataAdapter() {
            @Override
            public void onAdjustmentState(AdjustmentState ev) {
                updateAdjustmentState(ev);
            }

            @Override
            public void onAdjustmentStateFailed(String error) {

            }
        };
        bluetoothDataAdapter.register();
        registered=true;
        return contentView;
    }

    private void updateAdjustmentState(final AdjustmentState ev){
        Log.d(TAG,"updateAdjustementLabel");
        // A missing state or position hides the whole position block rather than leaving old
        // values on screen.
        if (ev==null || ev.posXYZ==null){
            Log.d(TAG,"updateAdjustementLabel posXYZ==null)");
            positionLayout.setVisibility(View.INVISIBLE);
            return;
        }
        positionLayout.setVisibility(View.VISIBLE);
        // posXYZ is expected as three semicolon-separated fields, X;Y;zoom. With any other count
        // the block has already been made visible, so it keeps its previous label text.
        String[] parts = ev.posXYZ.split(";");
        if (parts.length!=3){
            Log.d(TAG,"updateAdjustementLabel parts.length!=3)");
            return;
        }
        // Zoom is shown offset by 80 and clamped at zero. For example, "95.7" truncates to 95 and
        // shows 15, while "60" gives -20 and shows 0. A zoom field that fails to parse shows 0.
        int dynamicZoom = 0;
        try{
            double value = Double.parseDouble(parts[2]);
            dynamicZoom = (int) value;
            dynamicZoom -= 80;
            dynamicZoom = Math.max(dynamicZoom,0);
        }
        catch (Exception e){
            // do nothing
        }
        // X and Y are shown exactly as received, without parsing.
        positionXTextView.setText("X: " +parts[0] );
        positionYTextView.setText("Y: " +parts[1] );
        positionZoomTextView.setText("Zoom: " +dynamicZoom);
    }
}
