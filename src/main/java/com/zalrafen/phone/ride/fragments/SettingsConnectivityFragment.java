/*
 * Builds a settings screen as one sectioned list of rows covering the glasses connection, distance
 * units, wheel size and, in demo mode or off the production URL, screen broadcasting, and lets the
 * user act on each row. updateRecyclerView is the single rebuild path: each add...Rows method
 * appends to a fresh list, the positions where the groups start become section headers, and both
 * adapters are then notified. Bluetooth status callbacks, Wi-Fi state changes and unit selection
 * all end in that rebuild. Wi-Fi setup for the glasses runs as a chain of GlassesWifiReceiver
 * callbacks: a row tap requests networks, a searching dialog is swapped for a network list, a
 * choice may ask for a password, and the outcome returns through onConnectionState. The receiver
 * and the profile listener are attached in onResume and detached in onPause.
 */
package com.zalrafen.phone.ride.fragments;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zalrafen.phone.ride.BaseFragment;
import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.activities.InitialSetupActivity;
import com.zalrafen.phone.ride.activities.SingleFragmentActivity;
import com.zalrafen.phone.ride.adapters.DashboardRecyclerAdapter;
import com.zalrafen.phone.ride.adapters.GenericDetailsRow;
import com.zalrafen.phone.ride.adapters.GenericToggleButtonRow;
import com.zalrafen.phone.ride.adapters.IDashboardRow;
import com.zalrafen.phone.ride.adapters.NetworkListRecyclerAdapter;
import com.zalrafen.phone.ride.adapters.SimpleSectionedRecyclerAdapter;
import com.zalrafen.phone.ride.adapters.SimpleSectionedRecyclerAdapter.Section;
import com.zalrafen.phone.ride.adapters.SpacerDashboardRow;
import com.zalrafen.phone.ride.adapters.UnitsRecyclerAdapter;
import com.zalrafen.phone.ride.bt.service.AndroidBtManagerService;
import com.zalrafen.phone.ride.bt.service.AndroidBtRfClientChannel;
import com.zalrafen.phone.ride.bt.service.IGlassesService;
import com.zalrafen.phone.ride.data.WheelSize;
import com.zalrafen.phone.ride.managers.EvsPhonePreferencesManager;
import com.zalrafen.phone.ride.managers.ManagerFactory;
import com.zalrafen.phone.ride.managers.PhoneLog;
import com.zalrafen.phone.ride.managers.ProfileManager;
import com.zalrafen.phone.ride.receivers.GlassesWifiReceiver;
import com.zalrafen.phone.ride.utils.BluetoothUtils;
import com.zalrafen.phone.ride.utils.DistanceUnits;
import com.zalrafen.phone.ride.utils.ZalrafenApi;
import com.zalrafen.phone.ride.utils.PhoneToast;
import com.zalrafen.phone.ride.utils.UIUtils;
import com.zalrafen.phone.ride.utils.analytics.PhoneGAAction;
import com.zalrafen.phone.ride.utils.analytics.PhoneGACategory;
import com.zalrafen.phone.ride.utils.analytics.PhoneGALabel;
import com.zalrafen.phone.ride.utils.analytics.PhoneGAManager;
import com.zalrafen.phone.ride.widgets.CustomDialog;
import com.zalrafen.shared.events.toGlasses.ScreenStreamRequestEvent;
import com.zalrafen.shared.wifi.WifiConnectionStatus;
import com.zalrafen.shared.wifi.WifiResult;

import java.util.ArrayList;
import java.util.List;

public class SettingsConnectivityFragment extends BaseFragment implements GlassesWifiReceiver.GlassesWifiListener, ProfileManager.ProfileUpdateListener {

    public static final String TAG = "EvsFriendsManager";

    /**
     * Created anew in each onCreateView; registered in onResume, unregistered in onPause, and used
     * to request networks and to connect or disconnect the glasses' Wi-Fi.
     */
    public GlassesWifiReceiver glassesWifiReceiver;

    public RecyclerView recyclerView;

    /**
     * Last Bluetooth status seen, written both by updateConnectionState during each rebuild and by
     * updateStatusOnMainThread just before it rebuilds.
     */
    public AndroidBtRfClientChannel.eConnectionStatus connectionStatus;


    /**
     * Views of the network list dialog, looked up when wifiListReceived builds that dialog and
     * reused by later calls that only refresh its contents.
     */
    public RecyclerView networksListRecyclerView;

    public TextView networksListEmptyTextView;

    /**
     * SSID the glasses were last asked to join; onConnectionState compares against it to tell a
     * failed join from any other disconnected state. Set just before connectToWifi, cleared before
     * a disconnect and at the start of each new selection.
     */
    public String connectingToWifiSSID;

    /**
     * adapter holds the flat row list; sectionedAdapter wraps it, inserts headers at the positions
     * given by setSections, and is the adapter attached to the RecyclerView.
     */
    public DashboardRecyclerAdapter adapter;
    public SimpleSectionedRecyclerAdapter sectionedAdapter;

    /**
     * Non-null only while the network list dialog exists; wifiListReceived uses null to decide
     * between building that dialog and refreshing it. Cancel, row selection and the dialog's
     * dismiss listener reset it.
     */
    public NetworkListRecyclerAdapter networkRecyclerAdapter;

    /**
     * Shared by the network-searching dialog, the network list dialog and the Wi-Fi error dialog;
     * each new dialog replaces the reference, so only the latest one is reachable through it.
     */
    public CustomDialog customDialog;

    /**
     * Units selection dialog, kept so a repeated tap can close the previous one and a row choice
     * can close the current one.
     */
    public CustomDialog dialog;

    /**
     * Wi-Fi row of the connectivity group, reassigned on every rebuild; the Wi-Fi callbacks change
     * its spinner directly instead of rebuilding.
     */
    public GenericDetailsRow networkRow;


    /**
     * Stores the id and title under the keys "id" and "title" in the fragment arguments, which the
     * framework keeps when it recreates the fragment.
     */
    public static SettingsConnectivityFragment newInstance(int anId, String title) {
        SettingsConnectivityFragment frag = new SettingsConnectivityFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("id", anId);
        bundle.putString("title", title);
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public boolean ignoreAnalyticsScreenSet(){
        return true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The profile manager is initialised before any row exists, because the first rebuild
        // below reads the wheel size and units from it.
        ManagerFactory.profileManager.init(getContext());

        View rootView = inflater.inflate(R.layout.fragment_friends, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);

        // The receiver is created before createDashboardRecyclerView, since the Wi-Fi row built
        // there calls into it when tapped.
        glassesWifiReceiver = new GlassesWifiReceiver(getActivity());
        glassesWifiReceiver.setListener(this);

        createDashboardRecyclerView();

        return rootView;
    }

    /**
     * Attaches a linear layout manager and the sectioned adapter, which wraps an initially empty
     * dashboard adapter, then fills both by running the first rebuild.
     */
    private void createDashboardRecyclerView() {
        // Tells RecyclerView that adapter changes never alter its own size, so updates do not
        // force it to request a new layout of its parent.
        recyclerView.setHasFixedSize(true);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        adapter = new DashboardRecyclerAdapter(getActivity(), new ArrayList<IDashboardRow>(), null);
        sectionedAdapter = new SimpleSectionedRecyclerAdapter(getActivity(), R.layout.section_dashboard, R.id.section_text, R.id.section_action,
                adapter);

        recyclerView.setAdapter(sectionedAdapter);
        updateRecyclerView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Mirrors onResume, so the receiver and the profile listener are not left attached while
        // the fragment is paused.
        glassesWifiReceiver.unregisterReceivers();
        ManagerFactory.profileManager.removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration runs before the activity null check, so onPause always has a matching
        // registration to undo.
        glassesWifiReceiver.registerReceivers();

        FragmentActivity context = getActivity();
        if (context == null) return;

        ManagerFactory.profileManager.addListener(this);
        ZalrafenApi.updateGlassesWithAWebUserData(context, null);
    }

    @Override
    public void profileUpdated() {
        // Redraws the current rows without calling updateRecyclerView, so no rows are recreated
        // here.
        adapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds every row from current state and recomputes the headers. Each add method returns
     * items.size() before it appends, the position its group starts at, and that value is passed
     * to each Section. On the production URL the connectivity group holds three rows at 0-2, so
     * units starts at 3, wheel size at 4 and misc at 5; on other URLs the Wi-Fi row shifts these
     * to 4, 5 and 6.
     */
    private void updateRecyclerView() {
        // Returns early when detached, since every add method needs the activity or its resources.
        if (getActivity() == null) return;

        ArrayList<IDashboardRow> items = new ArrayList<>();
        int numberOfConnectRows = addConnectRows(items);
        int numberOfNavigationRows = addPreferencesRows(items);
        int numberOfRideRows = addRideRows(items);
        int numberOfMisc = addMiscSettingsRows(items);

        // The spacer is appended to this same list after it is handed to the adapter; the misc
        // check below counts it in items.size().
        adapter.setItemsList(items);

        // add a spacer at the end of the dashboard list
        items.add(new SpacerDashboardRow());

        // set sections
        Resources res = getResources();
        List<Section> sections = new ArrayList<>();
        String sectionName = res.getString(R.string.menu_connectivity);
        sections.add(new Section(numberOfConnectRows, sectionName, null));

        sectionName = res.getString(R.string.menu_preferences);
        sections.add(new Section(numberOfNavigationRows, sectionName, null));

        sectionName = res.getString(R.string.menu_ride);
        sections.add(new Section(numberOfRideRows, sectionName, null));

        // check if there are misc rows
        if ((numberOfMisc + 1) < items.size()) {
            sectionName = res.getString(R.string.menu_miscellaneous);
            sections.add(new Section(numberOfMisc, sectionName, null));
        }

        Section[] dummy = new Section[sections.size()];
        sectionedAdapter.setSections(sections.toArray(dummy));
        // Sections are set before both adapters are notified, so the redraw sees new rows and new
        // headers together.
        adapter.notifyDataSetChanged();
        sectionedAdapter.notifyDataSetChanged();
    }

    /**
     * Appends one wheel size row that opens the wheel size screen. Its description is the stored
     * wheel's display text, wrapped in the wheel_size_display format when the size was entered
     * manually, or the not-available text when no size is stored.
     */
    private int addRideRows(ArrayList<IDashboardRow> items) {
        int index = items.size();

        GenericDetailsRow item = new GenericDetailsRow(R.string.wheel_size, -1, GenericDetailsRow.DetailsType.DETAILS, (view) -> { showWheelSizeFragment(); });
        WheelSize wheelSize = ManagerFactory.profileManager.getWheelSize();
        if (wheelSize != null) {
            String wheelSizeDisplay = ManagerFactory.profileManager.isManualWheelSize() ?
                String.format(getContext().getResources().getString(R.string.wheel_size_display), wheelSize.displayText) :
                wheelSize.displayText;
            item.setDescriptionText(wheelSizeDisplay);
        } else {
            item.setDescriptionText(getContext().getResources().getString(R.string.not_available));
        }
        items.add(item);
        return index;
    }

    /**
     * Appends one units row that opens the units dialog; METERS is described as metric and MILES
     * as imperial, and any other value leaves the description unset.
     */
    private int addPreferencesRows(ArrayList<IDashboardRow> items) {
        int index = items.size();

        GenericDetailsRow item = new GenericDetailsRow(R.string.units, -1, GenericDetailsRow.DetailsType.DETAILS, (view) -> { showUnitsSelectionDialog(); });
        DistanceUnits distanceUnits = ZalrafenApi.getDistanceUnits(getContext());
        switch (distanceUnits) {
            case METERS: {
                item.setDescriptionResourceId(R.string.metric);
                break;
            }
            case MILES: {
                item.setDescriptionResourceId(R.string.imperial);
                break;
            }
        }
        items.add(item);
        return index;
    }

    /**
     * Appends the screen broadcasting toggle only in demo mode or off the production URL, so it
     * may add nothing; updateRecyclerView then leaves out the misc header. The returned start
     * position is the same either way.
     */
    private int addMiscSettingsRows(ArrayList<IDashboardRow> items) {
        int index = items.size();

        final EvsPhonePreferencesManager sharedPrefs = EvsPhonePreferencesManager.getInstance();
        final boolean broadcastingEnabled = sharedPrefs.getBoolean(EvsPhonePreferencesManager.Keys.SCREEN_BROADCAST, false);
        final boolean demo = EvsPhonePreferencesManager.getInstance().getBoolean(EvsPhonePreferencesManager.Keys.DEMO_MODE, false);
        final boolean notProduction = !ZalrafenApi.getIsProductionUrl(getActivity());

        if (demo || notProduction) {
            items.add(new GenericToggleButtonRow(R.string.enable_screen_broadcasting, R.string.enable_screen_broadcasting_description, broadcastingEnabled, new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The preference is stored for both states, but only switching off sends a
                    // message to the glasses, a ScreenStreamRequestEvent(false) to end a running
                    // stream; switching on sends nothing here.
                    sharedPrefs.putBoolean(EvsPhonePreferencesManager.Keys.SCREEN_BROADCAST, isChecked);

                    if (isChecked == false) {
                        // screen broadcasting has been turned off - tell the glasses to stop streaming
                        ScreenStreamRequestEvent screenStreamRequestEvent = new ScreenStreamRequestEvent(false);
                        AndroidBtManagerService.sendMessageToGlasses(getActivity(), screenStreamRequestEvent);
                    }
                }
            }));
        }
        return index;
    }

    /**
     * Appends a share GPS toggle like the one in addConnectRows, storing SHARE_GPS and logging
     * gps_on or gps_off on each change.
     */
    private int addNavigationRows(ArrayList<IDashboardRow> items) {
        int index = items.size();

        EvsPhonePreferencesManager sharedPrefs = EvsPhonePreferencesManager.getInstance();
        boolean checked = sharedPrefs.getBoolean(EvsPhonePreferencesManager.Keys.SHARE_GPS, false);

        items.add(new GenericToggleButtonRow(R.string.share_gps_with_glasses, R.string.share_gps_description, checked, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sharedPrefs.putBoolean(EvsPhonePreferencesManager.Keys.SHARE_GPS, isChecked);
                PhoneGALabel label = (isChecked) ? PhoneGALabel.gps_on : PhoneGALabel.gps_off ;
                PhoneGAManager.triggerAction(PhoneGACategory.settings, label, PhoneGAAction.button_tapped);
            }
        }));
        return index;
    }

    /**
     * Appends the connectivity rows in display order: paired glasses, share GPS, notification
     * access and, off the production URL, the glasses Wi-Fi row. All four are built every time, so
     * networkRow is reassigned even when it is not shown; updateNetworkState fills the Wi-Fi row
     * and updateConnectionState the glasses row.
     */
    private int addConnectRows(ArrayList<IDashboardRow> items) {
        int index = items.size();

        final EvsPhonePreferencesManager sharedPrefs = EvsPhonePreferencesManager.getInstance();
        // The toggle starts from the stored SHARE_GPS value, false when it was never set.
        boolean checked = sharedPrefs.getBoolean(EvsPhonePreferencesManager.Keys.SHARE_GPS, false);

        GenericToggleButtonRow shareGpsRow = new GenericToggleButtonRow(R.string.share_gps_with_glasses, R.string.share_gps_description, checked,
                new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sharedPrefs.putBoolean(EvsPhonePreferencesManager.Keys.SHARE_GPS, isChecked);
                PhoneGALabel label = (isChecked) ? PhoneGALabel.gps_on : PhoneGALabel.gps_off ;
                PhoneGAManager.triggerAction(PhoneGACategory.settings, label, PhoneGAAction.button_tapped);
            }
        });
        GenericDetailsRow enableNotification = new GenericDetailsRow(R.string.enable_notifications, R.string.enable_notifications_description, -1, (view) -> {
            openNotificationsSettings();
        });
        GenericDetailsRow pairedGlasses = new GenericDetailsRow(-1, -1, -1, (view) -> { reconfigureGlasses(); });

        // The lambda reads the networkRow field when tapped, which by then holds the row from the
        // latest rebuild. It hides the spinner, logs the tap and, only while isConnected() returns
        // true, asks the receiver for the glasses' network list, which leads on to
        // wifiListRequested and wifiListReceived.
        networkRow = new GenericDetailsRow(-1, -1, -1, (view) -> {
            networkRow.setProgressVisible(false);
            boolean shouldShowDialog = isConnected();
            PhoneGAManager.triggerAction(PhoneGACategory.settings, PhoneGALabel.wifi_connect, PhoneGAAction.button_tapped);

            if (! shouldShowDialog) {
                // show not connected to glasses error
                PhoneToast.from(getActivity()).setType(PhoneToast.INFO)
                        .setMessage(R.string.not_connected_to_glasses).show();
            }
            else {
                // request networks
                glassesWifiReceiver.requestWifiNetworks();
            }
        });

        // Spinner and action colors are set once here; the listener that makes the disconnect
        // action do anything is attached by updateNetworkState only while the glasses report a
        // Wi-Fi connection.
        networkRow.setProgressColor(getResources().getColor(R.color.tabSettingsBackground));
        networkRow.setActionTextResourceId(R.string.disconnect);
        networkRow.setActionTextColorId(getResources().getColor(R.color.tabSettingsBackground));

        updateNetworkState(networkRow);

        // add the paired glasses here
        updateConnectionState(pairedGlasses);
        items.add(pairedGlasses);

        items.add(shareGpsRow);
        items.add(enableNotification);

        boolean isProd = ZalrafenApi.getIsProductionUrl(getActivity());
        if (! isProd) {
            // show the network configuration only when not on the production server
            items.add(networkRow);
        }
        return index;
    }

    /**
     * When Bluetooth is off, asks the system to enable it with request code 1 and returns false;
     * otherwise opens the system Bluetooth settings and returns true.
     */
    private boolean openBluetoothSettings() {

        if (! BluetoothUtils.isBluetoothOn()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, 1);

            return false;
        }

        Intent settingsIntent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);

        startActivity(settingsIntent);

        return true;
    }

    /**
     * Opens the system screen where apps are granted access to posted notifications.
     */
    private void openNotificationsSettings() {
        startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
    }

    /**
     * Handles a tap on the glasses row. With Bluetooth off it only asks the system to enable it.
     * With no saved glasses address, where the stored value "None" counts as none, it opens
     * initial setup and finishes this activity. Otherwise it shows a dialog whose first button
     * resets the service's retry count and whose reconfigure button opens initial setup.
     */
    private void reconfigureGlasses() {

        if (! BluetoothUtils.isBluetoothOn()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, 1);

            return;
        }

        String deviceAddress = EvsPhonePreferencesManager.getInstance().getString(EvsPhonePreferencesManager.Keys.CONNECT_BLUETOOTH, null);
        if ((deviceAddress != null && deviceAddress.equals("None"))) {
            deviceAddress = null;
        }

        if (deviceAddress == null) {
            PhoneLog.i(getActivity(), TAG, "Open Initial Setup: SettingsConnectivityFragment:reconfigureGlasses 1");
            Intent intent = new Intent(getActivity(), InitialSetupActivity.class);
            getActivity().startActivity(intent);
            // Finishing the host activity removes it from the back stack, so leaving setup does
            // not return to these settings.
            getActivity().finish();

            return;
        }

        IGlassesService service = getBtService();
        String glassesName = (service != null) ? service.getPairedGlassesName() : null;

        FragmentActivity context = this.getActivity();

        CustomDialog.Builder builder = new CustomDialog.Builder(context)
                .setTitle(R.string.connect_glasses)
                .setMessage(String.format(getResources().getString(R.string.connect_glasses_description), glassesName));

        // Whichever label is shown, cancel when a device is connected and connect otherwise, the
        // tap runs the same resetRetriesAttempt call.
        builder.addAction((this.getBtService().hasConnectedDevice()) ? R.string.cancel : R.string.connect, new CustomDialog.DialogListener() {

            @Override
            public void buttonTapped(final CustomDialog customDialog, final View view) {
                getBtService().resetRetriesAttempt();
            }

        });

        builder.addAction(R.string.reconfigure, new CustomDialog.DialogListener() {
            @Override
            public void buttonTapped(CustomDialog dialog, View view) {
                PhoneGAManager.triggerAction(PhoneGACategory.glasses, PhoneGALabel.reconfigured, PhoneGAAction.button_tapped);
                PhoneLog.i(getActivity(), TAG, "Open Initial Setup: rSettingsConnectivityFragment:reconfigureGlasses 2");
                Intent intent = new Intent(getActivity(), InitialSetupActivity.class);
                getActivity().startActivity(intent);
                getActivity().finish();
            }
        });

        builder.show();
    }

    /**
     * Stores the status and rebuilds every row; it touches the RecyclerView adapters, so it must
     * run on the main thread, which statusChanged arranges by posting.
     */
    private void updateStatusOnMainThread(final AndroidBtRfClientChannel.eConnectionStatus connectionStatus) {
        this.connectionStatus = connectionStatus;
        updateRecyclerView();
    }

    @Override
    public void statusChanged(final AndroidBtRfClientChannel.eConnectionStatus connectionStatus, String message) {
        // Posting through the fragment's view queues the update on the UI thread whatever thread
        // calls this. With no view the status is dropped; a later rebuild reads it from the
        // service in updateConnectionState.
        final View view = this.getView();
        if (view==null) return;
        view.post(new Runnable() {
            @Override
            public void run() {
                updateStatusOnMainThread(connectionStatus);
            }
        });
    }

    /**
     * Maps the service's status onto the glasses row: Connected shows the device name in blue,
     * Connecting shows it in gray with a spinner, and any other status shows a paired-with title
     * or a configure prompt. With no service the status is taken as Disconnected and the paired
     * name as empty.
     */
    private void updateConnectionState(GenericDetailsRow pairedGlassesRow) {
        IGlassesService service = getBtService();

        boolean blueToothOn = BluetoothUtils.isBluetoothOn();
        connectionStatus = (service != null) ? service.getConnectionStatus() : AndroidBtRfClientChannel.eConnectionStatus.Disconnected;
        BluetoothDevice connectedDevice = (service != null) ? service.getConnectedDevice() : null;

        String deviceName = (connectedDevice != null) ? connectedDevice.getName() : "";

        String title = "";

        switch (connectionStatus) {
            case Connected: {
                title = "connected to " + deviceName;

                pairedGlassesRow.setTitleText(title);
                pairedGlassesRow.setTitleColor(getResources().getColor(R.color.phoneBlue));
                pairedGlassesRow.setDescriptionResourceId(R.string.reconfigure_your_glasses);
                pairedGlassesRow.setProgressVisible(false);
                break;
            }

            case Connecting: {
                title = "Connecting " + deviceName;

                pairedGlassesRow.setTitleText(title);
                pairedGlassesRow.setTitleColor(Color.GRAY);

                pairedGlassesRow.setDescriptionResourceId(R.string.reconfigure_your_glasses);
                pairedGlassesRow.setProgressColor(getResources().getColor(R.color.tabSettingsBackground));
                pairedGlassesRow.setProgressVisible(true);

                break;
            }

            case Disconnected:
            default: {
                pairedGlassesRow.setProgressVisible(false);

                String glassesName = (service != null) ? service.getPairedGlassesName() : "";
                int descriptionId = R.string.reconfigure_your_glasses;

                // A null, empty or "N/A" paired name is treated as no glasses set up, so the row
                // invites configuration instead of naming a device.
                if ((glassesName == null) || (glassesName.length() == 0) || glassesName.equals("N/A")) {
                    title = getActivity().getResources().getString(R.string.configure_glasses);
                    descriptionId = R.string.configure_your_glasses;
                }
                else {
                    title = String.format(getActivity().getResources().getString(R.string.paired_with), glassesName);
                }

                pairedGlassesRow.setTitleText(title);
                // With Bluetooth off the bluetooth_is_off text replaces either description, while
                // the title still follows the paired name.
                pairedGlassesRow.setDescriptionResourceId(!blueToothOn ? R.string.bluetooth_is_off : descriptionId);
                pairedGlassesRow.setTitleColor(Color.BLACK);

                break;
            }
        }
    }

    /**
     * Opens WheelSizeFragment inside SingleFragmentActivity, passing by extras whether a back
     * button is shown, which fragment to host and the animateIn and animateOut animations; the
     * opening slide is applied here through overridePendingTransition. Does nothing when detached.
     */
    private void showWheelSizeFragment() {
        final Activity parentActivity = getActivity();

        if (parentActivity == null) return;

        Intent intent = new Intent(parentActivity, SingleFragmentActivity.class);
        intent.putExtra("com.zalrafen.single.extra.backButtonVisible", false);
        intent.putExtra("com.zalrafen.single.extra.fragmentTag", "com.zalrafen.phone.WheelSizeFragment");
        intent.putExtra("com.zalrafen.single.extra.animateIn", R.anim.enter_from_left);
        intent.putExtra("com.zalrafen.single.extra.animateOut", R.anim.exit_to_right);

        parentActivity.startActivity(intent);
        parentActivity.overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
    }

    /**
     * Shows a dialog listing units in a RecyclerView. Row 0 selects METERS and any other row
     * MILES; the choice is saved through the profile manager and the list is rebuilt so the units
     * row shows it. A dialog still on screen from an earlier tap is closed first.
     */
    private void showUnitsSelectionDialog() {
        final FragmentActivity activity = getActivity();
        if (activity == null) return;

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        // The list is created in code to serve as the dialog's custom view, so it needs its own
        // vertical layout manager.
        RecyclerView recyclerView = new RecyclerView(activity, null, 0);

        UnitsRecyclerAdapter adapter = new UnitsRecyclerAdapter(activity);
        adapter.setRowSelectedListener(new UnitsRecyclerAdapter.OnRowSelectedListener() {
            @Override
            public void rowSelected(int rowIndex) {
                boolean useMetric = (rowIndex == 0);

                // Reads the dialog field, which holds this dialog once builder.show() below has
                // returned.
                if (dialog != null) dialog.dismiss();

                ManagerFactory.profileManager.setUnits(useMetric ? DistanceUnits.METERS : DistanceUnits.MILES);
                updateRecyclerView();
            }
        });

        recyclerView.setAdapter(adapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        CustomDialog.Builder builder = new CustomDialog.Builder(activity)
                .setCustomView(recyclerView)
                .setTitle(R.string.units);

        builder.addAction(R.string.cancel);

        dialog = builder.show();
    }

    /**
     * Sets the Wi-Fi row from the status the glasses manager last stored. Null shows not
     * available; connected shows the SSID in blue and enables the disconnect action; not connected
     * shows whether Wi-Fi is on. Only the connected case has an action listener, the other two
     * clear it.
     */
    private void updateNetworkState(GenericDetailsRow networkRow) {
        WifiConnectionStatus wifiConnectionStatus = ManagerFactory.glassesManager.getWifiConnectionStatus();

        networkRow.setDescriptionResourceId(R.string.connect_glasses_to_wifi);

        if (wifiConnectionStatus == null) {
            networkRow.setActionClickedListener(null);
            networkRow.setTitleText(String.format(getResources().getString(R.string.glasses_wifi_is),
                    getResources().getString(R.string.not_available)));
        }
        else {
            if (wifiConnectionStatus.isConnected) {
                networkRow.setActionClickedListener(new GenericDetailsRow.ActionClickedListener() {
                    @Override
                    public void onActionClicked(GenericDetailsRow row) {
                        PhoneGAManager.triggerAction(PhoneGACategory.settings, PhoneGALabel.wifi_disconnect, PhoneGAAction.button_tapped);
                        // enable progress and disconnect
                        networkRow.setProgressVisible(true);
                        // Clearing the pending SSID keeps onConnectionState from showing the
                        // connection error dialog when the resulting disconnected state arrives.
                        connectingToWifiSSID = null;
                        glassesWifiReceiver.disconnectWifi(wifiConnectionStatus.SSID);
                    }
                });
                networkRow.setTitleText(String.format(getResources().getString(R.string.glasses_are_connected_to),
                        wifiConnectionStatus.SSID));
                networkRow.setTitleColor(getResources().getColor(R.color.phoneBlue));
            }
            else {
                networkRow.setActionClickedListener(null);
                networkRow.setTitleText(String.format(getResources().getString(R.string.glasses_wifi_is),
                        getResources().getString(wifiConnectionStatus.isWifiOn ?
                                R.string.on_no_connected_network : R.string.off_click_to_enable)));
            }
        }
    }

    // region GlassesWifiListener Interface implementation


    @Override
    public void connectingToWifi(String networkName) {
        // Shows the spinner on the current Wi-Fi row while the glasses join a network.
        networkRow.setProgressVisible(true);
    }

    @Override
    public void onConnectionState(WifiConnectionStatus connectionStatus) {

        // A null status is ignored completely, without a rebuild.
        if (connectionStatus == null) return;

        // Quote characters around the SSID are trimmed so it can be compared with
        // connectingToWifiSSID, which comes from a WifiResult.
        String cleanSSID = UIUtils.trimChar("\"", connectionStatus.SSID);

        // An error is shown only when the reported network is the one this screen asked to join
        // and it is not connected; any dialog still held in customDialog is closed first.
        if (connectingToWifiSSID != null && connectingToWifiSSID.equals(cleanSSID) && (! connectionStatus.isConnected)) {
            if (customDialog != null && customDialog.isShowing()) {
                customDialog.dismiss();;
            }

            String message = String.format(getResources().getString(R.string.error_connecting_wifi_network), cleanSSID);
            final FragmentActivity parentContext = getActivity();

            customDialog = new CustomDialog.Builder(parentContext)
                    .setTitle(R.string.error)
                    .setMessage(message)
                    .addAction(R.string.close).show();
        }

        // Every non-null status rebuilds the list, which refreshes the Wi-Fi row through
        // updateNetworkState.
        updateRecyclerView();
    }

    @Override
    public void wifiListRequested() {
        // Shows a waiting dialog while the glasses scan. It is stored in customDialog, which
        // wifiListReceived checks before it shows results, so cancelling here makes later results
        // be ignored.
        final Activity activity = getActivity();
        ViewGroup vg = (ViewGroup) getView();

        if (activity == null || vg == null) return;

        // Inflating against the fragment's view without attaching gives the layout's root proper
        // layout params for the dialog.
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.view_network_requesting, vg, false);
        TextView networkNameTextView = (TextView) dialogView.findViewById(R.id.txtNetworkName);
        networkNameTextView.setText(R.string.glasses_are_searching_networks);

        Button cancelButton = (Button) dialogView.findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialog.dismiss();
                customDialog = null;
            }
        });

        customDialog = new CustomDialog.Builder(getActivity())
                .setTitle(R.string.glasses_network)
                .setCustomView(dialogView)
                .show();
    }

    @Override
    public void wifiListReceived(WifiResult[] networks) {
        // Shows scan results only while a network dialog is open. On the first result set, marked
        // by a null networkRecyclerAdapter, it closes the searching dialog and builds the list
        // dialog; later sets only refresh the adapter and the empty state in place.
        final Activity activity = getActivity();
        ViewGroup vg = (ViewGroup) getView();

        if (activity == null || vg == null) return;

        if (customDialog == null || ! customDialog.isShowing()) {
            // no network dialog is showing - nothing to do
            return;
        }

        if (networkRecyclerAdapter == null) {
            customDialog.dismiss();

            View dialogView = LayoutInflater.from(activity).inflate(R.layout.view_network_list, vg, false);
            networksListRecyclerView = (RecyclerView) dialogView.findViewById(R.id.recyclerView);
            networksListEmptyTextView = (TextView) dialogView.findViewById(R.id.txtEmptyState);

            // limit the recycler view height to five wifi rows; more rows scroll.
            ViewGroup.LayoutParams layoutParams = networksListRecyclerView.getLayoutParams();
            // With 8 networks the list is fixed at 5 × 44 dp, that is 220 dp; with 5 or fewer it
            // keeps the layout's own height. The cap is decided only when the dialog is built.
            if (networks.length > 5) {
                layoutParams.height = 5 * UIUtils.dpToPixels(getActivity(), 44);
                networksListRecyclerView.setLayoutParams(layoutParams);
            }

            networksListRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            networkRecyclerAdapter = new NetworkListRecyclerAdapter(new NetworkListRecyclerAdapter.WifiResultListener() {
                @Override
                public void onWifiRowSelected(NetworkListRecyclerAdapter.ViewHolder holder) {
                    final WifiResult wifiResult = holder.getWifiResult();
                    // Closing the dialog and clearing both references before connecting means a
                    // late result set finds no dialog and is ignored.
                    customDialog.dismiss();
                    networkRecyclerAdapter = null;
                    customDialog = null;

                    // after the view has been dismissed - continue the action
                    SettingsConnectivityFragment.this.wifiResultSelected(wifiResult);
                }
            });
            networksListRecyclerView.setAdapter(networkRecyclerAdapter);

            Button cancelButton = (Button) dialogView.findViewById(R.id.btnCancel);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    customDialog.dismiss();
                    networkRecyclerAdapter = null;
                    customDialog = null;
                }
            });

            final FragmentActivity context = getActivity();

            customDialog = new CustomDialog.Builder(context)
                    .setTitle(R.string.glasses_network)
                    .setDismissListener(new CustomDialog.DismissListener() {
                        @Override
                        public void dialogDismissed() {
                            networkRecyclerAdapter = null;
                        }
                    })
                    .setCustomView(dialogView)
                    .show();
        }

        // Null or empty results show the empty-state text instead of the list.
        boolean isListEmpty = (networks == null || networks.length == 0);
        networksListEmptyTextView.setVisibility(isListEmpty ? View.VISIBLE : View.GONE);
        networksListRecyclerView.setVisibility(isListEmpty ? View.GONE : View.VISIBLE);
        networkRecyclerAdapter.setWifiResultsArray(networks, ManagerFactory.glassesManager.getWifiConnectionStatus());
    }

    /**
     * Open networks are joined at once with a null password; secured ones first ask for a password
     * in a text-entry dialog. connectingToWifiSSID is set only when a join is requested, so
     * cancelling the password dialog leaves it null.
     */
    private void wifiResultSelected(final WifiResult wifiResult) {
        final FragmentActivity activity = getActivity();
        connectingToWifiSSID = null;

        if (! wifiResult.passwordNeeded) {
            connectingToWifiSSID = wifiResult.SSID;
            glassesWifiReceiver.connectToWifi(wifiResult.SSID, null);
        }
        else {
            CustomDialog.Builder builder = new CustomDialog.Builder(activity)
                    .setTitle(R.string.authentication)
                    .setMessage(R.string.enter_wifi_password)
                    .setEditEnabled(true, true);
            builder.addAction(R.string.ok, new CustomDialog.DialogListener() {
                @Override
                public void buttonTapped(CustomDialog dialog, View view) {
                    dialog.dismiss();
                    connectingToWifiSSID = wifiResult.SSID;
                    glassesWifiReceiver.connectToWifi(wifiResult.SSID, dialog.getText());
                }
            });
            builder.addAction(R.string.cancel);
            builder.show();
        }
    }

    // endregion

}
