/*
 * Runs the Bluetooth pairing step of a setup wizard. It scans for nearby glasses, lists them,
 * connects to the one the user taps, then asks the glasses to start syncing. A
 * BluetoothPairPageAnimator holds the current step as a flow index: 0 while searching, 1 while
 * connecting, 2 after a successful sync, and 3 after a bond, connection or sync failure. Most
 * callbacks check this index before acting. Scan results arrive through the EvsBluetoothManager
 * listener methods and fill devicesList, which backs the recycler adapter, while connection status
 * arrives through the glasses service callback; listeners are added in onStart and onResume and
 * removed in onStop and onPause, so events reach the page only between those calls.
 */
package com.zalrafen.phone.ride.ui.initialsetup;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.bt.service.AndroidBtRfClientChannel;
import com.zalrafen.phone.ride.bt.service.BluetoothEventBus;
import com.zalrafen.phone.ride.bt.service.IBluetoothCallback;
import com.zalrafen.phone.ride.bt.service.IGlassesService;
import com.zalrafen.phone.ride.managers.EvsBluetoothManager;
import com.zalrafen.phone.ride.managers.EvsBluetoothManager.BluetoothDeviceInfo;
import com.zalrafen.phone.ride.managers.EvsPhonePreferencesManager;
import com.zalrafen.phone.ride.managers.IEvsBluetoothManager;
import com.zalrafen.phone.ride.managers.IPermissionsManager;
import com.zalrafen.phone.ride.managers.ManagerFactory;
import com.zalrafen.phone.ride.managers.PermissionsManager;
import com.zalrafen.phone.ride.managers.PhoneLog;
import com.zalrafen.phone.ride.managers.capabilities.PackagesChangeCapability;
import com.zalrafen.phone.ride.ui.BasePageAnimator;
import com.zalrafen.phone.ride.ui.BaseWizardPage;
import com.zalrafen.phone.ride.ui.IWizard;
import com.zalrafen.phone.ride.ui.initialsetup.animators.BluetoothDevicesItemAnimator;
import com.zalrafen.phone.ride.ui.initialsetup.animators.BluetoothPairPageAnimator;
import com.zalrafen.phone.ride.utils.BluetoothUtils;
import com.zalrafen.phone.ride.utils.Callback;
import com.zalrafen.phone.ride.utils.UIUtils;
import com.zalrafen.phone.ride.widgets.BlinkingTextView;
import com.zalrafen.phone.ride.widgets.CustomDialog;
import com.zalrafen.shared.events.common.KeyValueEvent;
import com.zalrafen.shared.events.fromGlasses.OutMsgType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BluetoothPairPage extends BaseWizardPage
        implements GlassesRecyclerAdapter.OnRowSelectedListener,
        EvsBluetoothManager.BluetoothStateListener,
        EvsBluetoothManager.BluetoothOperationListener, IBluetoothCallback {
    public static final String TAG = "BluetoothPairPage";
    /**
     * Number of extra start-sync sends allowed after the first one fails, so a sync that keeps
     * failing is given up after five sends in total.
     */
    public static final int MAX_RETRIES = 4;
    /**
     * Rows shown in the recycler list; the adapter holds this same list, so a change here appears
     * on screen only after an adapter notification.
     */
    public List<BluetoothDeviceInfo> devicesList;
    /**
     * Devices the user has tapped on this page; each new scan starts by copying them into
     * devicesList. Being a set, a device tapped twice is kept once, judged by BluetoothDeviceInfo
     * equality.
     */
    public Set<BluetoothDeviceInfo> previouslyConnectedDevicesList = new HashSet<>();
    public GlassesRecyclerAdapter recyclerAdapter;
    public LinearLayoutManager layoutManager;
    public BluetoothPairPageAnimator animator;
    public BlinkingTextView scanningText;
    public View emptyLayout;
    public Button  cantFindGlassesButton;
    public Button nextButton;
    public Button tryAgainButton;
    public CustomDialog dialog;
    /**
     * Background thread for the short discovery-then-pair pass started in onResume; it sets this
     * field back to null when done, and a non-null value stops onResume from starting a second
     * pass.
     */
    public Thread discoveryThread;
    /**
     * Start-sync retries used so far; nothing in this class resets it, so the MAX_RETRIES budget
     * is shared by every sync attempt this page instance makes.
     */
    public int startSyncRetriesCount;
    /**
     * Device the user last tapped; the discovery thread in onResume reads it to request pairing.
     */
    public BluetoothDeviceInfo bluetoothDeviceData;
    public IGlassesService btService;
    /**
     * Treats any connectionRejected message from the glasses as a failed connection; the type and
     * payload bytes are not read.
     */
    public BluetoothEventBus.BluetoothDataListener rejectedListener = new BluetoothEventBus.BluetoothDataListener() {
        @Override
        public void onDataReceived(final OutMsgType type, byte[] data,byte[] protocolBuff) {
            // Posting moves the failure handling, which touches the dialog and the animator, onto
            // the view's thread.
            emptyLayout.post(new Runnable() {
                @Override
                public void run() {
                    deviceConnectionFailed(null);
                }
            });
        }
    };

    public BluetoothPairPage(Context context, IWizard wizard, IGlassesService btService) {
        super(context, wizard);
        this.btService = btService;
    }

    @Override
    public int getContentLayout() {
        return R.layout.initial_setup_bluetooth_pair;
    }

    @Override
    public void bluetoothStateChanged(boolean isOn) {
    }

    @Override
    public boolean allowGoingBack() {
        // The wizard may not go back from this page; onBackPressed deals with open dialogs and the
        // connect step instead.
        return false;
    }

    @Override
    public void onViewCreated(){

        devicesList = new ArrayList<>();
        // The three step layouts are inflated without attaching and are added to the page
        // container below, where the animator switches between them.
        ViewGroup searchLayout = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.initial_setup_bluetooth_pair_search, getView(), false);
        ViewGroup connectLayout = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.initial_setup_bluetooth_pair_connect, getView(), false);
        ViewGroup completeLayout = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.initial_setup_bluetooth_pair_complete, getView(), false);
        nextButton = (Button)completeLayout.findViewById(R.id.btnNext);
        cantFindGlassesButton = (Button) searchLayout.findViewById(R.id.btnCantFindGlasses);




        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                wizard.moveToNext();

            }
        });
        // the search, connect and complete layouts are placed directly on the page container
        view.addView(searchLayout);
        view.addView(connectLayout);
        view.addView(completeLayout);


        // Looked up from the page container, which finds it only because the three layouts were
        // added just above.
        RecyclerView recyclerView = (RecyclerView) UIUtils.findViewById(view, R.id.recyclerView);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerAdapter = new GlassesRecyclerAdapter(devicesList);
        recyclerAdapter.setOnRowSelectedListener(this);
        recyclerView.setAdapter(recyclerAdapter);


        scanningText = (BlinkingTextView) UIUtils.findViewById(getView(), R.id.txtScanning);

        emptyLayout = getView().findViewById(R.id.layoutEmpty);
        // The empty-state overlay starts hidden; showEmptyState reveals it only during the search
        // step.
        emptyLayout.setVisibility(View.INVISIBLE);
        tryAgainButton = (Button) UIUtils.findViewById(view, R.id.btnTryAgain);
        tryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // delete the current paired device
                btService.clearConfiguredDevice();
                // Returns to the search step and scans again, passing through the location checks
                // in startScanning.
                animator.setFlowIndex(0);
                startScanning(false);
            }
        });
        View scanAgain = emptyLayout.findViewById(R.id.btnScanAgain);
        scanAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the other entry points, Scan again passes reScan as true, which reaches
                // the animator's scan-start animation.
                startScanning(true);
            }
        });
        View blurLayout = UIUtils.findViewById(view, R.id.blurLayout);
        // Tapping the blurred backdrop closes the empty-state overlay.
        blurLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideEmptyState();
            }
        });

        recyclerView.setItemAnimator(new BluetoothDevicesItemAnimator());
        // Built only after every view exists because it receives the page and all three step
        // layouts; code reached before this line must not use animator.
        animator = new BluetoothPairPageAnimator(getView(), searchLayout, connectLayout, completeLayout);
        cantFindGlassesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PhoneLog.d(null, "InitialSetup", "cantFindGlasses button clicked", null);
                showEmptyState();
            }
        });
    }

    @Override
    public void onResume() {
        // Added before super.onResume so that status changes arriving from this point reach
        // StatusChanged; onPause removes it.
        btService.addCallback(this);
        super.onResume();

        // Runs only in the connect step, with a tapped device and no pass already running. It
        // performs two seconds of classic discovery, cancels it even if the sleep is interrupted,
        // and then requests pairing with the tapped device.
        if (animator.getFlowIndex() == 1 && bluetoothDeviceData != null && discoveryThread == null) {

            discoveryThread = new Thread() {
                @Override
                public void run() {
                    BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
                    defaultAdapter.startDiscovery();
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    defaultAdapter.cancelDiscovery();
                    if (bluetoothDeviceData != null) {
                        BluetoothUtils.PairDevice(bluetoothDeviceData.getDevice());
                    }
                    // Cleared from the worker thread so that a later onResume can start a new
                    // pass.
                    discoveryThread = null;
                }
            };
            discoveryThread.start();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listeners are added before startScanning, so that results from this scan and any
        // rejection are delivered; onStop removes them in the same pairs.
        BluetoothEventBus.instance.addBluetoothDataListener(rejectedListener, OutMsgType.connectionRejected);
        ManagerFactory.bluetoothManager.addListener(this);
        startScanning(false);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops any running BLE scan, then detaches the page from scan and rejection events.
        ManagerFactory.bluetoothManager.stopBleScanning();
        ManagerFactory.bluetoothManager.removeListener(this);
        BluetoothEventBus.instance.removeBluetoothDataListener(rejectedListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        btService.removeCallback(this);
    }

    @Override
    public boolean onBackPressed() {

        // An open dialog is closed and the back press is consumed; outside the connect step,
        // closing it also restarts scanning as a rescan.
        if (dialog != null && dialog.isShowing()) {

            dialog.dismiss();
            if (animator.getFlowIndex() != 1) {

                startScanningWithPermissions(true);
            }
            return true;
        }
        // During the connect step, back is consumed and a warning dialog is shown instead of
        // leaving the page.
        if (animator.getFlowIndex() == 1) {
            CustomDialog.Builder builder = new CustomDialog.Builder((Activity) getContext())
                    .setTitle(R.string.warning)
                    .setMessage(R.string.connection_in_progress);
            builder.addAction(R.string.ok);
            dialog = builder.show();
            return true;
        }
        // Returns false in all other cases, leaving the back press unhandled by the page.
        return false;
    }

    /**
     * Asks the glasses to show their screen-configuration state, then sends startSync and waits
     * for its result. Success moves to step 2; failure retries once a second up to MAX_RETRIES
     * times and then moves to step 3. Any open dialog is closed first.
     */
    private void sendStartSyncEvent() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // The capability decides which package name both events carry: com.zalrafen.phone when it
        // is supported, otherwise com.zalrafen.systemscreens.
        boolean isPackageManagerSupported = ManagerFactory.capabilitiesManager.isCapabilitySupported(new PackagesChangeCapability());

        KeyValueEvent showScreenConfigEvent = isPackageManagerSupported ?
                new KeyValueEvent("com.zalrafen.display.configuration", "state", "showScreenConfig", "com.zalrafen.phone") :
                new KeyValueEvent("com.zalrafen.display.configuration", "state", "showScreenConfig", "com.zalrafen.systemscreens");

        // Sent without a result callback; only the startSync send below decides between success
        // and failure.
        ManagerFactory.getBtService().sendEventToGlasses(showScreenConfigEvent);

        final KeyValueEvent startAndroidSyncEvent = isPackageManagerSupported ?
                new KeyValueEvent("com.zalrafen.display.configuration", "state", "startSync", "com.zalrafen.phone") :
                new KeyValueEvent("com.zalrafen.display.configuration", "state", "startSync", "com.zalrafen.systemscreens");
        ManagerFactory.glassesManager.sendEventToGlasses(btService, startAndroidSyncEvent, new Callback<Void>() {
            @Override
            public void onError(int statusOrErrorCode, Exception ex) {
                PhoneLog.i(getContext(), "InitialSetup", "InitialSetup - device connection failed with exception: " + ex.getMessage() + " Retry # " + startSyncRetriesCount + "/" + MAX_RETRIES + "  connected=" + ManagerFactory.glassesManager.isGlassesConnected());
                // Example: once the count has reached 4 after four retries, the fifth failure
                // skips this branch and shows the failure step.
                if(startSyncRetriesCount < MAX_RETRIES){
                    startSyncRetriesCount++;
                    // The retry reruns this whole method on the view's thread one second later, so
                    // showScreenConfig is sent again as well.
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendStartSyncEvent();
                        }
                    },1000);
                    return;
                }
                PhoneLog.i(getContext(), "InitialSetup", "InitialSetup - device connection failed with exception: " + ex.getMessage() +" MAXED RETRIES");
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        animator.setFlowIndex(3);
                    }
                });
            }

            @Override
            public void onSuccess(Void aVoid) {
                PhoneLog.i(getContext(), "InitialSetup", "InitialSetup - device connected initial setup succeeded");
                // Step changes are posted so that the animator is driven on the view's thread.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        animator.setFlowIndex(2);
                    }
                });
            }
        });
    }

    @Override
    public BasePageAnimator getAnimator() {
        return animator;
    }

    /**
     * Replaces any open dialog with one whose single OK action runs clickListener. When it is
     * dismissed, its listener calls startScanningWithPermissions, which does not check location
     * again.
     */
    private void showLocationPermissionDialog(int titleRes, int messageRes, CustomDialog.DialogListener clickListener, final boolean reScan) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        CustomDialog.Builder builder = new CustomDialog.Builder((Activity) getContext())
                .setTitle(titleRes)
                .setMessage(messageRes)
                .disableBackgroundDismiss()
                .setDismissListener(new CustomDialog.DismissListener() {
                    @Override
                    public void dialogDismissed() {
                        startScanningWithPermissions(reScan);
                    }
                });
        builder.addAction(R.string.ok, clickListener);
        dialog = builder.show();
    }

    /**
     * Checks location before scanning. If both the GPS and network providers are off, it shows a
     * dialog that opens location settings; if the location permission is missing, it shows a
     * dialog that requests it; otherwise it scans at once. reScan is passed on unchanged.
     */
    private void startScanning(final boolean reScan) {

        LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        // If the provider query throws, that provider's flag stays false, so an exception counts
        // as the provider being off.
        try {
            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        final boolean permissionsGranted = ManagerFactory.permissionsManager.isPermissionsGranted(IPermissionsManager.Permission.LOCATION);
        if (!gps_enabled && !network_enabled) {
            showLocationPermissionDialog(R.string.location_disabled, R.string.location_enable_bluetooth_pair,
                    new CustomDialog.DialogListener() {
                        @Override
                        public void buttonTapped(CustomDialog dialog, View view) {

                            Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            getContext().startActivity(myIntent);
                        }
                    }, reScan);
        } else if (!permissionsGranted) {
            showLocationPermissionDialog(R.string.location_access, R.string.location_access_bluetooth_pair,
                    new CustomDialog.DialogListener() {
                        @Override
                        public void buttonTapped(CustomDialog dialog, View view) {
                            // Whether permission is granted or denied, the page goes on to scan;
                            // if a scan is already running by the time a later call arrives, the
                            // in-progress check returns early.
                            ManagerFactory.permissionsManager.requestPermissions(new PermissionsManager.PermissionsRequest(IPermissionsManager.Permission.LOCATION) {
                                @Override
                                public void permissionsDenied(IPermissionsManager.Permission permission) {
                                    startScanningWithPermissions(reScan);
                                }

                                @Override
                                public void permissionsGranted(IPermissionsManager.Permission permission) {
                                    startScanningWithPermissions(reScan);

                                }
                            });
                        }

                    }, reScan);
        } else {
            startScanningWithPermissions(reScan);
        }
    }

    /**
     * Resets the list and the animation for a new BLE scan, then starts the scan after a delay
     * that covers the animation.
     */
    private void startScanningWithPermissions(boolean reScan) {

        hideEmptyState();
        final IEvsBluetoothManager bluetoothManager = ManagerFactory.bluetoothManager;
        // When Bluetooth is off, it is only switched on and the method returns;
        // bluetoothStateChanged on this page is empty, so the scan starts only on a later call
        // such as Scan again or Try again.
        if (!bluetoothManager.isBluetoothOn()) {
            bluetoothManager.setEnabled(true);
            return;
        }
        // Keeps a scan that is already running from being restarted, which would also clear the
        // list mid-scan.
        if (bluetoothManager.isBleScanInProgress()) {
            return;
        }
        scanningText.setText(R.string.scanning);
        scanningText.setTextColor(getContext().getResources().getColor(R.color.bluetoothBlue));

        // Captured before the clear and passed to the animator along with the number of rows that
        // will remain.
        int initialItemCount = devicesList.size();
        // Counts the visible rows to size the delay. For example, first visible 0 and last visible
        // 4 gives 4, so the scan starts after ANIMATION_DURATION plus four item delays; the max
        // keeps a negative difference from shortening the delay.
        int insertedItems = Math.max(layoutManager.findLastVisibleItemPosition() - layoutManager.findFirstVisibleItemPosition(), 0);
        // The list is rebuilt from the previously tapped devices only; the adapter hears of it in
        // the delayed runnable, together with the scan start.
        devicesList.clear();
        for(BluetoothDeviceInfo bd : previouslyConnectedDevicesList){
            devicesList.add(bd);
        }
        animator.animateScanStart(reScan, initialItemCount, previouslyConnectedDevicesList.size());
        getView().postDelayed(new Runnable() {
            @Override
            public void run() {
                bluetoothManager.scanBleDevices();
                recyclerAdapter.notifyDataSetChanged();
            }
        }, UIUtils.ANIMATION_DURATION + insertedItems * UIUtils.ANIMATION_ITEM_DELAY);
    }

    private void stopScanning() {
        ManagerFactory.bluetoothManager.stopBleScanning();
    }

    @Override
    public void scanStarted() {
        PhoneLog.i(getContext(), "InitialSetup", "InitialSetup - scan RF started");
    }

    @Override
    public void scanRFEnded() {
        PhoneLog.i(getContext(),"InitialSetup", "InitialSetup - scan RF ended");
    }

    @Override
    public void scanFailed() {
        PhoneLog.i(getContext(), "InitialSetup", "InitialSetup - scan failed");
    }

    @Override
    public void scanBleEnded() {
        // Scan results matter only during the search step; once a device is tapped, the end of the
        // scan changes nothing.
        if(animator.getFlowIndex() != 0){
            return;
        }
        if (devicesList.isEmpty()) {
            showEmptyState();
        }
        animator.animateScanComplete();
        scanningText.setText(R.string.scan_ended);
        scanningText.setTextColor(getContext().getResources().getColor(R.color.phoneGreen_3));
    }

    @Override
    public boolean deviceFound(BluetoothDeviceInfo device) {
        if(animator.getFlowIndex() != 0){
            return false;
        }
        // Only glasses-type devices not already listed are added, so a device that is reported
        // several times shows once.
        if (BluetoothUtils.isGlassesType(device) && !devicesList.contains(device)) {
            devicesList.add(device);
            PhoneLog.i(getContext(),"InitialSetup", "deviceFound " + device.getName() + " Size:" + devicesList.size() + " Notifying added at index: " + (devicesList.size() - 1));
            if (devicesList.size() > 1) {
                recyclerAdapter.notifyItemChanged(0, devicesList.size() - 2);

            }
            // The new row takes the last index; for example, the third device found gives
            // notifyItemInserted(2).
            recyclerAdapter.notifyItemInserted(devicesList.size() - 1);
        }
        // Returns false whether or not the device was added.
        return false;
    }

    @Override
    public void deviceBondDelayed(BluetoothDeviceInfo device) {
        animator.animateNotificationBarDialogNote();
    }

    @Override
    public void deviceBondFailed(BluetoothDeviceInfo card) {
        // Any open dialog is closed so that it does not stay over the failure step.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        PhoneLog.i(getContext(), "InitialSetup", "deviceBondFailed InitialSetup - failed to connect to device");
        animator.setFlowIndex(3);
    }

    @Override
    public void deviceBonded(BluetoothDeviceInfo device) {
        PhoneLog.i(getContext(), "InitialSetup", "InitialSetup - device bonded");
    }

    @Override
    public void deviceConnectionFailed(BluetoothDeviceInfo device) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        PhoneLog.i(getContext(), "InitialSetup", "deviceConnectionFailed InitialSetup - failed to connect to device");
        animator.setFlowIndex(3);
    }

    @Override
    public void deviceConnectionKeepFailing(int numberOfDrops) {
    }

    @Override
    public void StatusChanged(AndroidBtRfClientChannel.eConnectionStatus status, String message) {
        // Any status change closes an open dialog, including the connect-step warning; only
        // Connected goes further.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if(status != AndroidBtRfClientChannel.eConnectionStatus.Connected) return;
        PhoneLog.i(getContext(), "InitialSetup", "InitialSetup - device connected");
        // One second after connecting, it stores REQUIRE_INIT_FINISH as true and starts the sync
        // with its retries.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                EvsPhonePreferencesManager.getInstance().putBoolean(EvsPhonePreferencesManager.Keys.REQUIRE_INIT_FINISH, true);
                sendStartSyncEvent();
            }
        },1000);
    }


    private void hideEmptyState() {
        animator.animateEmptyState(false);
    }

    private void showEmptyState() {
            // The empty-state overlay is allowed only during the search step; in any other step
            // the request is logged and dropped.
            if(animator.getFlowIndex() != 0){
            PhoneLog.d(null, "InitialSetup", "cantFindGlasses button clicked but flow index is " + animator.getFlowIndex() + " instead of SEARCH_INDEX=" + 0, null);
            return;
        }
        animator.animateEmptyState(true);
    }

    @Override
    public void rowClicked(GlassesRecyclerAdapter.ViewHolder viewHolder) {

        // Taps are ignored while the page is not interactive.
        if(!isInteractive()){
            return;
        }
        bluetoothDeviceData = viewHolder.getBluetoothDeviceData();
        PhoneLog.i(getContext(), "InitialSetup", "Device clicked [" + bluetoothDeviceData.getName() + " RF Only=" + bluetoothDeviceData.isRfOnly());
        // The screen positions of the tapped row's image and title go to the animator before the
        // step changes to 1, as starting points for the connect animation.
        animator.setGlassesInitialLocation(viewHolder.getGlassesImageRectOnScreen());
        animator.setGlassesNameInitialLocation(viewHolder.getTitleViewRectOnScreen());
        animator.setGlassesName(bluetoothDeviceData.getName());
        animator.setFlowIndex(1);
        // The list is emptied here; the next scan refills it from previouslyConnectedDevicesList,
        // which now includes this device.
        devicesList.clear();
        viewHolder.hideImageAndName();
        previouslyConnectedDevicesList.add(bluetoothDeviceData);
        // The connection request comes last, after the step change and bookkeeping; its outcome
        // returns through StatusChanged, deviceBondFailed or deviceConnectionFailed.
        ManagerFactory.bluetoothManager.connectToDevice(bluetoothDeviceData);
    }



    @Override
    public void setInteractive(boolean interactive) {
        super.setInteractive(interactive);
        // On top of the base behaviour, the Next and Can't find glasses buttons are enabled or
        // disabled along with the page.
        nextButton.setEnabled(interactive);
        cantFindGlassesButton.setEnabled(interactive);
    }
}
