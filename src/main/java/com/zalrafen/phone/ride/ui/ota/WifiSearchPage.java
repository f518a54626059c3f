/*
 * A wizard page in the update flow that lists the Wi-Fi networks the glasses report, lets the user
 * pick one and follows the connection until it succeeds or fails. onResume registers the page as a
 * glasses listener and starts a scan. Results then arrive through onWifiListReceived, row taps
 * through onWifiRowSelected, and connection and update-state changes through onWifiStateChanged
 * and onOtaStateChanged. These callbacks share pageState and userInteracted: lists are shown only
 * while scanning or idle, and connection and update events are ignored until the user has chosen a
 * network.
 */
package com.zalrafen.phone.ride.ui.ota;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zalrafen.phone.ride.R;
import com.zalrafen.phone.ride.adapters.NetworkListRecyclerAdapter;
import com.zalrafen.phone.ride.managers.ManagerFactory;
import com.zalrafen.phone.ride.managers.PhoneLog;
import com.zalrafen.phone.ride.ui.BasePageAnimator;
import com.zalrafen.phone.ride.ui.IWizard;
import com.zalrafen.phone.ride.ui.initialsetup.animators.BluetoothDevicesItemAnimator;
import com.zalrafen.phone.ride.utils.GlassesManager;
import com.zalrafen.phone.ride.widgets.AnimatedTextView;
import com.zalrafen.phone.ride.widgets.CustomDialog;
import com.zalrafen.phone.ride.widgets.CustomTextView;
import com.zalrafen.shared.events.fromGlasses.OtaState;
import com.zalrafen.shared.wifi.WifiConnectionStatus;
import com.zalrafen.shared.wifi.WifiResult;

public class WifiSearchPage extends OtaBaseWizardPage implements NetworkListRecyclerAdapter.WifiResultListener, GlassesManager.GlassesWifiStateChangedListener, GlassesManager.OtaStateChangedListener {
    public static final String TAG = "WifiSearchPage";

    public View noNetworksText;
    public AnimatedTextView titleText;
    /**
     * Bound to the main looper, so the scan timeout posted here runs on the UI thread.
     */
    public Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Set to true only in selectWifi and reset to false by scanAgainClicked and onResume; while
     * false, onWifiStateChanged returns after refreshing the adapter and onOtaStateChanged does
     * nothing.
     */
    public boolean userInteracted = false;

    /**
     * Scan timeout, posted 15000 ms after each scan starts; it only switches to IDLE if the page
     * is still SCANNING, so a page that has moved on to connecting is left alone.
     */
    public Runnable stopScanRunnable = new Runnable() {
        @Override
        public void run() {
            if(pageState == WifiSearchState.SCANNING)   {
                setPageState(WifiSearchState.IDLE);
            }
        }
    };

    /**
     * Row the user tapped; cleared on every rescan and used to match connection failures to the
     * chosen network.
     */
    public NetworkListRecyclerAdapter.ViewHolder selectedViewHolder;
    /**
     * The animator drives the views with these ids for the scanning, selected, connecting and
     * failure animations.
     */
    public WifiSearchPageAnimator animator = new WifiSearchPageAnimator(view, new int[] {
            R.id.txtTitle,
            R.id.layoutFailure,
            R.id.layoutScan,
            R.id.recyclerView,
            R.id.txtNoNetworksFound,
            R.id.txtConnecting,
            R.id.imgWifi,
            R.id.progressConnecting,
            R.id.btnScanAgain
    });

    @Override
    public BasePageAnimator getAnimator() {
        return animator;
    }

    /**
     * States that decide which callbacks act on incoming events.
     */
    enum WifiSearchState {
        IDLE,
        SCANNING,
        CONNECTING,
        FAILED
    }

    /**
     * Null until the first setPageState, which onResume triggers through scanAgainClicked; until
     * then onWifiListReceived returns early, since null is neither SCANNING nor IDLE.
     */
    public WifiSearchState pageState;

    public final NetworkListRecyclerAdapter networkRecyclerAdapter;

    /**
     * Sets up a vertical list whose adapter reports row taps back to this page through
     * onWifiRowSelected.
     */
    public WifiSearchPage(Context context, IWizard wizard) {
        super(context, wizard);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setItemAnimator(new BluetoothDevicesItemAnimator());
        LinearLayoutManager manager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(manager);

        networkRecyclerAdapter = new NetworkListRecyclerAdapter(this);

        recyclerView.setAdapter(networkRecyclerAdapter);
    }

    @Override
    public void onViewCreated() {
        super.onViewCreated();
        // Initialize the title text on the view
        titleText = (AnimatedTextView) findViewById(R.id.txtTitle);
        titleText.setText(R.string.search_wifi);
        // Initialize No Networks text view
        noNetworksText = findViewById(R.id.txtNoNetworksFound);
        noNetworksText.setVisibility(View.INVISIBLE);
        // Initialize Failure views
        CustomTextView description = (CustomTextView) findViewById(R.id.txtFailureDescription);
        View failureLayout = findViewById(R.id.layoutFailure);
        description.setText(R.string.failed_wifi_connection);
        failureLayout.setVisibility(View.INVISIBLE);
        CustomTextView retry = (CustomTextView) findViewById(R.id.txtFailure);
        retry.setText(R.string.scan_again);

        // The retry text, the failure layout and the scan-again button share this listener; each
        // hides the failure error and starts a new scan.
        View.OnClickListener failedListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animator.hideFailedError();
                scanAgainClicked();
            }
        };
        retry.setOnClickListener(failedListener);
        failureLayout.setOnClickListener(failedListener);
        findViewById(R.id.btnScanAgain).setOnClickListener(failedListener);
    }

    /**
     * Restarts the scan: clears the interaction flag and the selection, asks the glasses for
     * networks and rearms the timeout. Removing the pending runnable before posting keeps only one
     * timeout queued, so an older scan's timer cannot cut a newer scan short.
     */
    private void scanAgainClicked() {
        userInteracted = false;
        setPageState(WifiSearchState.SCANNING);
        ManagerFactory.glassesManager.requestWifiNetworks();
        // Hide the No Networks text while scanning
        if(noNetworksText != null) noNetworksText.setVisibility(View.INVISIBLE);
        selectedViewHolder = null;
        animator.startScanning();
        handler.removeCallbacks(stopScanRunnable);
        handler.postDelayed(stopScanRunnable, 15000);
    }

    /**
     * Reached only through the CONNECTING state. It clears the list so only the selected row's
     * animation remains, and marks the user as having interacted so connection and update events
     * are handled from now on.
     */
    private void selectWifi() {
        userInteracted = true;
        animator.stopScanning(false);
        networkRecyclerAdapter.setWifiResultsArray(null, null);

        animator.animateWifiSelected(selectedViewHolder);
    }

    private void setPageState(WifiSearchState state)   {
        pageState = state;
        // True only when the list is empty and no row is chosen. For example, a timeout after an
        // empty scan calls stopScanning(true).
        boolean noNetworks = networkRecyclerAdapter.getItemCount() == 0 && selectedViewHolder == null;

        // FAILED has no branch, so for it only the field changes.
        switch (state)   {
            case IDLE:
                animator.stopScanning(noNetworks);
                break;

            case SCANNING:
                networkRecyclerAdapter.setWifiResultsArray(null, null);
                animator.animateScanningToCenter(false);
                break;

            case CONNECTING:
                selectWifi();
                break;
        }
    }

    @Override
    public void onWifiListReceived(WifiResult[] result) {
        // Update will not take effect if the page is not in scan mode
        if(pageState != WifiSearchState.SCANNING && pageState != WifiSearchState.IDLE)
            return;

        // NoNetworks should be invisible when we're animating
        noNetworksText.setVisibility(animator.isAnimatingScan() ? View.INVISIBLE : View.VISIBLE);
        // Validate the data
        if(result == null || result.length == 0)    {
            // An empty or null list keeps the scanning animation centred and the search title, and
            // returns before the adapter or the failure error is touched.
            animator.animateScanningToCenter(true);
            titleText.setText(R.string.search_wifi);

            return;
        }

        // Hide failed error if is currently showing
        animator.hideFailedError();
        // Shrink the scanning animation into its minimized state
        animator.animateScanningToMinimizedState();
        // The adapter receives the list together with the glasses' current connection status.
        titleText.setText(R.string.choose_a_network);
        // Fill data into the adapter
        networkRecyclerAdapter.setWifiResultsArray(result, ManagerFactory.glassesManager.getWifiConnectionStatus());
    }

    @Override
    public void onWifiRowSelected(final NetworkListRecyclerAdapter.ViewHolder viewHolder) {
        // Chooses one of three paths: the network is already connected, it is open, or it needs a
        // password.
        selectedViewHolder = viewHolder;
        final WifiResult result = viewHolder.getWifiResult();

        WifiConnectionStatus status = ManagerFactory.glassesManager.getWifiConnectionStatus();
        String ssid = "";
        if(status != null && status.SSID != null && status.isConnected) {
            ssid = status.SSID;
        }
        // Only a connected status supplies an SSID. Quotes are stripped and spaces trimmed, so a
        // status SSID of "\"Home\"" matches a row named home case-insensitively. When not
        // connected, ssid stays empty.
        ssid = ssid.replace("\"","");
        ssid = ssid.trim();
        // Check for the case the glasses is connected to the selected Wifi
        if (result.SSID.equalsIgnoreCase(ssid)) {
            // Set the animation
            setPageState(WifiSearchState.CONNECTING);
            // Move to the next page
            wizard.moveToNext();
        }
        // If no password is needed - connect right away
        else if(!result.passwordNeeded) {
            // Open networks are joined at once with a null password.
            setPageState(WifiSearchState.CONNECTING);
            ManagerFactory.glassesManager.connectToWifi(result.SSID, null);
        } else    {
            // Otherwise, we need to ask for the password from the user
            Activity activity = (Activity)getContext();
            // The cast requires the page to have been created with an Activity context.
            CustomDialog.Builder builder = new CustomDialog.Builder(activity)
                    .setTitle(R.string.authentication)
                    .setMessage(R.string.enter_wifi_password)
                    .setEditEnabled(true, true);
            builder.addAction(R.string.ok, new CustomDialog.DialogListener() {
                @Override
                public void buttonTapped(CustomDialog dialog, View selectedButton) {
                    // The page enters CONNECTING only after OK; Cancel leaves the state unchanged,
                    // though selectedViewHolder stays set.
                    dialog.dismiss();
                    ManagerFactory.glassesManager.connectToWifi(result.SSID, dialog.getText());
                    setPageState(WifiSearchState.CONNECTING);
                }
            });
            builder.addAction(R.string.cancel);
            builder.show();
        }
    }

    @Override
    public void onWifiStateChanged(WifiConnectionStatus status) {
        // Before the interaction check the adapter is always refreshed with the new status, even
        // during a scan.
        PhoneLog.d(null, "OTA", "WifiSearchPage - onWifiStateChanged to state=" + status, null);
        // Update the adapter
        networkRecyclerAdapter.setWifiResultsArray(networkRecyclerAdapter.getWifiResultsArray(), status);
        // If the user hasn't interacted, ignore changes
        if(!userInteracted) {
            return;
        }
        // A null status returns only after the adapter has been refreshed with it.
        if(status == null) return;

        // If failed to connect
        if(!status.isConnected && pageState == WifiSearchState.CONNECTING && selectedViewHolder != null
                && status.SSID != null && selectedViewHolder.getWifiResult().SSID.equals(status.SSID.replace("\"", ""))) {
            // A failure is recognised only when the status is disconnected, the page is CONNECTING
            // and the quote-stripped status SSID equals the chosen SSID exactly, which is
            // case-sensitive, unlike the match in onWifiRowSelected.
            PhoneLog.d(null, "OTA", "WifiSearchPage - onWifiStateChanged setting to fail state " + status.isConnected + " PageState=" + pageState + " SSID=" + status.SSID+" Selected SSID="+((selectedViewHolder != null) ? selectedViewHolder.getWifiResult().SSID  : "N/A"), null);
            animator.stopScanning(false);
            animator.animateFailed();
            return;
        }
        // Otherwise the chosen row's progress indicator is stopped.
        if(selectedViewHolder != null)  {
            selectedViewHolder.stopProgress();
        }

        // A connected status advances the wizard, whichever network it names.
        if(status.isConnected)   {
            wizard.moveToNext();
        }
        networkRecyclerAdapter.setWifiResultsArray(networkRecyclerAdapter.getWifiResultsArray(), status);
    }

    @Override
    public boolean skipPage() {
        // A null update state counts as IDLE, so the page is shown. It is skipped only when an
        // update is downloading, ready to install, installing or finished.
        OtaState state = ManagerFactory.glassesManager.getOtaState();
        OtaState.ServiceState serviceState = state != null ? state.serviceState : OtaState.ServiceState.IDLE;

        switch (serviceState) {
            case IDLE:
            case FAILED:
            case READY_TO_DOWNLOAD: return false;

            case DOWNLOADING:
            case READY_TO_INSTALL:
            case INSTALLING:
            case FINISHED:
                return true;

            default:
                return false;
        }
    }

    @Override
    public int getContentLayout() { return R.layout.ota_wifi_search_page; }

    @Override
    public void onResume() {
        super.onResume();
        userInteracted = false;
        // The listener is registered before the requests are sent, so their replies reach this
        // page.
        ManagerFactory.glassesManager.addListener(this);
        ManagerFactory.glassesManager.requestWifiNetworks();
        ManagerFactory.glassesManager.requestOtaState();
        scanAgainClicked();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering stops every glasses callback while the page is paused.
        ManagerFactory.glassesManager.removeListener(this);
    }

    @Override
    public void onOtaStateChanged(OtaState state) {
        // After the user has chosen a network, an update that is installing or finished jumps to
        // the installing page, and one ready to install jumps to its own page; other states are
        // ignored.
        if(state == null) return;

        // If the user haven't interacted with the Ota feature, ignore events
        if(!userInteracted) return;
        switch (state.serviceState)   {
            // Go to installing screen
            case INSTALLING:
            case FINISHED:
                wizard.moveToPage(wizard.getPageIndex(InstallingUpdatePage.class));
                break;

            // Go to ready to install screen
            case READY_TO_INSTALL:
                wizard.moveToPage(wizard.getPageIndex(ReadyToInstallUpdatePage.class));
                break;

        }
    }

    /**
     * The countdown has no effect on this page.
     */
    @Override
    public void onOtaInstallationCountdownChanged(int seconds) {

    }
}
