/*
 * Lets the phone drive the glasses: trackpad gestures and the photo and video buttons become
 * control events sent over Bluetooth. While its pager page is shown, the fragment can also receive
 * screen images from the glasses and show them as a preview. viewPagerShown registers the image
 * receiver, joins the glasses manager's listeners and requests the stream if the screen-broadcast
 * preference is on. viewPagerHidden undoes these steps and asks the glasses to stop streaming.
 * onResume refreshes the settings icons from the stored preferences.
 */
package com.zalrafen.phone.ride.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zalrafen.phone.ride.BaseFragment;
import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.activities.SingleFragmentActivity;
import com.zalrafen.phone.ride.bt.service.AndroidBtManagerService;
import com.zalrafen.phone.ride.managers.EvsPhonePreferencesManager;
import com.zalrafen.phone.ride.managers.ManagerFactory;
import com.zalrafen.phone.ride.utils.GlassesManager;
import com.zalrafen.phone.ride.utils.PhoneToast;
import com.zalrafen.phone.ride.utils.analytics.PhoneGAManager;
import com.zalrafen.phone.ride.widgets.ControllerButtonType;
import com.zalrafen.phone.ride.widgets.TrackpadListener;
import com.zalrafen.phone.ride.widgets.TrackpadWidget;
import com.zalrafen.shared.events.common.EvsMsg;
import com.zalrafen.shared.events.toGlasses.CameraModeRequestEvent;
import com.zalrafen.shared.events.toGlasses.ControllEvent;
import com.zalrafen.shared.events.toGlasses.ScreenStreamRequestEvent;

public class ControllerFragment extends BaseFragment implements TrackpadListener, ViewPagerLifecycleFragment, GlassesManager.GlassesApiUpdatedListener {
    // keys
    public static final String TAG = "ControllerFragment";

    /**
     * Kept so that setSettingsEnabled can be called before the view exists; onCreateView applies
     * the value again.
     */
    public boolean videoSettingsEnabled = true;

    public View videoSettingsLayout;

    // members
    public ImageView previewImage;

    /**
     * Created in onCreate but registered only between viewPagerShown and viewPagerHidden;
     * registeredIntent records whether it is currently registered.
     */
    public BroadcastReceiver mImageReceiver;

    /**
     * Guards unregisterReceiver, which throws IllegalArgumentException for a receiver that is not
     * registered, so hiding before showing or hiding twice is harmless.
     */
    public boolean registeredIntent;

    private View.OnClickListener createOnClickListener(final ControllEvent.ControllType controlType) {

        return new ControlEventClickListener(this, controlType);
    }

    private void endImageReception() {

        // With no activity there is no context for unregistering or for the Bluetooth send, so
        // nothing is done.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (registeredIntent) {
            activity.unregisterReceiver(mImageReceiver);
            registeredIntent = false;
        }

        // Sent whether or not a receiver was registered, telling the glasses to stop the screen
        // stream.
        AndroidBtManagerService.sendMessageToGlasses(activity, new ScreenStreamRequestEvent(false));
    }

    /**
     * position and title are not stored; the fragment gets an empty arguments bundle.
     */
    public static ControllerFragment newInstance(int position, String title) {
        ControllerFragment f = new ControllerFragment();
        Bundle b = new Bundle();
        f.setArguments(b);

        return f;
    }

    /**
     * Opens SettingsTabbedFragment on its Video tab inside SingleFragmentActivity, passing the
     * animations for that screen's own enter and exit. Needs an attached activity, so call it only
     * from the click handlers.
     */
    private void openVideoSettings() {
        Intent intent = new Intent(getActivity(), SingleFragmentActivity.class);
        intent.putExtra("com.zalrafen.single.extra.fragmentTag", "SettingsTabbedFragment");
        intent.putExtra("SelectedTab", "Video");
        intent.putExtra("com.zalrafen.single.extra.animateIn", R.anim.scale_up);
        intent.putExtra("com.zalrafen.single.extra.animateOut", R.anim.exit_to_bottom);
        getActivity().startActivity(intent);
        // Sets the transition for this start: the settings screen enters from the bottom while
        // this one scales down.
        getActivity().overridePendingTransition(R.anim.enter_from_bottom, R.anim.scale_down);
    }

    /**
     * Package-private so ControlEventClickListener can call it. When the glasses are not
     * connected, it shows an error toast unless one is already visible, so repeated taps don't
     * stack toasts, and sends nothing.
     */
    final void sendControlEvent(ControllEvent.ControllType controlType) {
        FragmentActivity activity = getActivity();
        if (!isConnected()) {
            if (!PhoneToast.isVisible()) {
                PhoneToast.from(activity).setMessage(R.string.not_connected_to_glasses).setType(PhoneToast.ERROR).show();
            }
            return;
        }
        ControllEvent ce = new ControllEvent(controlType);
        AndroidBtManagerService.sendMessageToGlasses(activity, ce);
    }

    private void startImageReception() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        AndroidBtManagerService.sendMessageToGlasses(activity, new ScreenStreamRequestEvent(true));
    }

    /**
     * Maps trackpad gestures to control types: the four directions map by name, CENTER to TAP,
     * CENTER_DOUBLE to DOUBLE_TAP and CENTER_LONG to LONG_TAP.
     */
    @Override
    public void buttonTapped(TrackpadWidget view, ControllerButtonType buttonType) {

        ControllEvent.ControllType controlType = null;
        switch (buttonType) {

            case UP:
                controlType = ControllEvent.ControllType.UP;
                break;

            case DOWN:
                controlType = ControllEvent.ControllType.DOWN;
                break;

            case LEFT:
                controlType = ControllEvent.ControllType.LEFT;
                break;

            case RIGHT:
                controlType = ControllEvent.ControllType.RIGHT;
                break;

            case CENTER:
                controlType = ControllEvent.ControllType.TAP;
                break;

            case CENTER_DOUBLE:
                controlType = ControllEvent.ControllType.DOUBLE_TAP;
                break;

            case CENTER_LONG:
                controlType = ControllEvent.ControllType.LONG_TAP;
                break;
        }

        sendControlEvent(controlType);


    }

    /**
     * Nothing on this page depends on glasses state updates, so the callback does nothing.
     */
    @Override
    public void glassesApiUpdated() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Built before the view exists so viewPagerShown can register it. It reads previewImage
        // only when a broadcast arrives.
        mImageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                EvsMsg.createInIntent(intent);
                // Frames that arrive before onCreateView has set previewImage are dropped.
                if(previewImage == null) {
                    return;
                }
                try {
                    final byte[] image = EvsMsg.getBinData(intent);
                    // The bitmap is set inside a Runnable posted to previewImage, so the view
                    // update runs on its UI thread after the bytes have been extracted.
                    previewImage.post(new Runnable() {
                        @Override
                        public void run() {
                            if (image != null) {
                                // decodeByteArray returns null for bytes it cannot decode, so an
                                // unreadable frame clears the preview instead of throwing.
                                Bitmap bmp = BitmapFactory.decodeByteArray(image, 0, image.length);
                                previewImage.setImageBitmap(bmp);
                            }
                        }
                    });
                } catch (Exception e) {
                    // A failure while reading the payload is printed and that frame is skipped.
                    e.printStackTrace();
                }
            }


        };

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View mainView = inflater.inflate(R.layout.fragment_controller, container, false);

        // Taps, double taps and long presses all arrive in buttonTapped; double-tap detection is
        // switched on here.
        TrackpadWidget trackpad = (TrackpadWidget) mainView.findViewById(R.id.trackpad_widget);
        trackpad.setTapListener(this);
        trackpad.setDoubleTapEnabled(true);

        // The photo button always sends PIC and the video button always sends VID, each with a
        // short vibration.
        mainView.findViewById(R.id.btnCamera).setOnClickListener(new ControlEventClickListener(this, ControllEvent.ControllType.PIC));
        mainView.findViewById(R.id.btnVideo).setOnClickListener(new ControlEventClickListener(this, ControllEvent.ControllType.VID));

        previewImage = (ImageView) mainView.findViewById(R.id.previewImage);
        // SCREEN_BROADCAST defaults to false. INVISIBLE, unlike GONE, keeps the preview's space in
        // the layout.
        boolean streamEnabled = EvsPhonePreferencesManager.getInstance().getBoolean(EvsPhonePreferencesManager.Keys.SCREEN_BROADCAST, false);
        previewImage.setVisibility(streamEnabled ? View.VISIBLE : View.INVISIBLE);

        videoSettingsLayout = mainView.findViewById(R.id.layoutVideoSettings);
        videoSettingsLayout.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openVideoSettings();
            }
        });
        // The picture settings row opens the same Video tab as the video settings row.
        mainView.findViewById(R.id.layoutPictureSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openVideoSettings();
            }
        });

        // Applies any value that setSettingsEnabled stored before the view existed.
        setSettingsEnabled(videoSettingsEnabled);


        return mainView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // onResume can run without a view; the icons are then left as they are.
        View root = getView();
        if (root == null) {
            return;
        }

        // Each setting is stored as an enum ordinal and used as an index into values(). When a
        // setting is unset, the defaults are MODE_SOCIAL, HIGH and NORMAL. A stored int outside an
        // enum's range would throw ArrayIndexOutOfBoundsException.
        CameraModeRequestEvent.VideoMode videoMode = CameraModeRequestEvent.VideoMode.values()[EvsPhonePreferencesManager.getInstance().getInt(
                EvsPhonePreferencesManager.Keys.VIDEO_QUALITY, CameraModeRequestEvent.VideoMode.MODE_SOCIAL.ordinal())];
        CameraModeRequestEvent.CameraTilt cameraTilt = CameraModeRequestEvent.CameraTilt.values()[EvsPhonePreferencesManager.getInstance().getInt(
                EvsPhonePreferencesManager.Keys.CAMERA_TILT, CameraModeRequestEvent.CameraTilt.HIGH.ordinal())];
        CameraModeRequestEvent.PictureMode pictureMode = CameraModeRequestEvent.PictureMode.values()[EvsPhonePreferencesManager.getInstance().getInt(
                EvsPhonePreferencesManager.Keys.PICTURE_QUALITY, CameraModeRequestEvent.PictureMode.NORMAL.ordinal())];

        ImageView imgVideoCropping = (ImageView) root.findViewById(R.id.imgVideoCropping);
        ImageView imgVideoQuality = (ImageView) root.findViewById(R.id.imgVideoQuality);
        ImageView imgPictureQuality = (ImageView) root.findViewById(R.id.imgPictureQuality);

        // Each of the four video modes picks its own icon; for example, MODE_720_AND_SOCIAL shows
        // the dual icon.
        switch (videoMode) {
            case MODE_SOCIAL:
                imgVideoQuality.setImageResource(R.drawable.ic_video_social);
                break;
            case MODE_720:
                imgVideoQuality.setImageResource(R.drawable.ic_video_hd);
                break;
            case MODE_1080:
                imgVideoQuality.setImageResource(R.drawable.ic_video_full_hd);
                break;
            case MODE_720_AND_SOCIAL:
                imgVideoQuality.setImageResource(R.drawable.ic_video_dual);
                break;
        }

        // Any picture mode other than NORMAL shows the full-size photo icon.
        imgPictureQuality.setImageResource(pictureMode == CameraModeRequestEvent.PictureMode.NORMAL ? R.drawable.ic_photo_normal : R.drawable.ic_photo_full);
        // Settings store road as HIGH; any other tilt shows the MTB icon.
        imgVideoCropping.setImageResource(cameraTilt == CameraModeRequestEvent.CameraTilt.HIGH ? R.drawable.ic_road_cycling_angle : R.drawable.ic_mtb_cycling_angle);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    /**
     * Hides only the video settings row, using GONE so it takes no space; the picture settings row
     * stays visible.
     */
    public void setSettingsEnabled(boolean enabled) {
        videoSettingsEnabled = enabled;
        if(videoSettingsLayout != null) {
            videoSettingsLayout.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Drags are ignored; only taps produce control events.
     */
    @Override
    public void viewDragged(TrackpadWidget view, float dx, float dy) {

    }

    /**
     * Undoes viewPagerShown: leaves the glasses manager's listeners, unregisters the receiver and
     * asks the glasses to stop streaming.
     */
    @Override
    public void viewPagerHidden(View view)
    {
        ManagerFactory.glassesManager.removeListener(this);
        endImageReception();
    }

    @Override
    public void viewPagerShown(View view) {

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // When the fragment is hosted by the dashboard pager, the tab indicator takes this page's
        // colour.
        if (view instanceof DashboardPagerView) {
            ((DashboardPagerView) view).tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.tabControllerBackground));
        }


        // GlassesApiUpdateListener
        ManagerFactory.glassesManager.addListener(this);

        activity.registerReceiver(mImageReceiver, new IntentFilter("com.zalrafen.screenImage"));
        registeredIntent = true;

        // The preference is read again on each show, so a change made in settings takes effect the
        // next time the page appears.
        boolean streamEnabled = EvsPhonePreferencesManager.getInstance().getBoolean(EvsPhonePreferencesManager.Keys.SCREEN_BROADCAST, false);
        if(previewImage != null) {
            previewImage.setVisibility(streamEnabled ? View.VISIBLE : View.INVISIBLE);
        }
        // The stream is requested only when broadcasting is enabled, although the receiver is
        // registered either way.
        if(streamEnabled) {
            startImageReception();
        }

        // GA
        if (mTracker != null)
            PhoneGAManager.setScreenName(mTracker, this);
    }
}
