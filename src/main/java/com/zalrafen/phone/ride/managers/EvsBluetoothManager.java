/*
 * Runs the phone side of pairing with the glasses in two stages. First it BLE-scans for one
 * service UUID and opens a notifying GATT link. On connect it writes an initial-setup message,
 * then rebuilds the notified chunks into one reply. Once the glasses report setup success and the
 * GATT link drops, it switches to classic discovery, watches bond broadcasts, and finally stores
 * the device address and name in preferences. The stages share state in connectingDevice, the
 * progress flags, the retry counters and the receivers registered on applicationContext. Listeners
 * get results on the main thread, each callback filtered by listener sub-interface.
 */
package com.zalrafen.phone.ride.managers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.zalrafen.phone.ride.bt.service.GATTCentralService;
import com.zalrafen.phone.ride.utils.BluetoothUtils;
import com.zalrafen.shared.bt.BleGenericData;
import com.zalrafen.shared.events.fromGlasses.EvsOutMsg;
import com.zalrafen.shared.events.fromGlasses.InitialSetupDone;
import com.zalrafen.shared.events.fromGlasses.OutMsgType;
import com.zalrafen.shared.events.toGlasses.EventType;
import com.zalrafen.shared.events.toGlasses.InitialSetupMessage;
import com.zalrafen.shared.utils.DataUtils;
import com.zalrafen.shared.utils.SimpleGSON;

import java.io.ByteArrayOutputStream;
import java.util.Set;

/**
 * Acts as its own scan and data callback for GATTCentralService, so each GATT result comes back
 * into the Endpoint, DataReady and scan methods below.
 */
@SuppressLint("MissingPermission")
public class EvsBluetoothManager extends BaseManager<EvsBluetoothManager.BluetoothListener> implements IEvsBluetoothManager, GATTCentralService.IScanCallback, GATTCentralService.IDataCallback
{
    public static final String TAG = "GATTCentralServiceMGR";
    /**
     * Limit shared by the BLE disconnect counter in EndPointDisconnected and the bond retry check
     * in handleBondStateChanged.
     */
    public static final int MAX_CONNECTION_RETRIES = 3;

    /**
     * Every broadcast receiver here is registered and unregistered on this context, so it must be
     * set by onContextChanged before any register call.
     */
    public Context applicationContext;

    /**
     * Null until onContextChanged runs; hasBondedGlasses and EndPointConnected use it without a
     * null check.
     */
    public BluetoothAdapter btAdapter;


    /**
     * Set by a pairing-request broadcast and by the background connect step; cleared once the bond
     * state reaches BONDED or NONE.
     */
    public boolean pairingInProgress;

    /**
     * Request code for the system enable-Bluetooth activity started by setEnabled.
     */
    public static final int REQUEST_CODE_TURN_BLUETOOTH_ON = 1001;
    /**
     * Serialises the InitialSetupMessage sent when the GATT endpoint connects.
     */
    public SimpleGSON gson = new SimpleGSON();

    /**
     * Device being set up; null means no attempt is active, and most callbacks return early on
     * null.
     */
    public BluetoothDeviceInfo connectingDevice;
    /**
     * Partly rebuilt reply carried across DataReady calls; null between messages and after a bad
     * start packet.
     */
    public BleGenericData<OutMsgType> _genericData;
    /**
     * Guard so connectToBondedDeviceInBackground does its work once per connectToDevice call,
     * which is the only place that clears it.
     */
    public boolean connectingToDeviceInProgress;
    /**
     * Set once the BLE stage is done and classic discovery begins, so later GATT disconnects are
     * ignored.
     */
    public boolean waitingForRFCommConnection;
    /**
     * True after the glasses report a successful initialSetupDone; it gates bond handling and
     * decides how a GATT disconnect is treated.
     */
    public boolean bleDeviceConnectedSuccessfully;
    /**
     * Counts GATT disconnects before BLE setup succeeds; reset to 0 by connectToDevice.
     */
    public int connectToBLEDeviceRetries;

    /**
     * Callbacks for scanning, bonding and connection results; only listeners implementing this get
     * them.
     */
    public interface BluetoothOperationListener extends BluetoothListener
    {
        void scanStarted();
        void scanBleEnded();
        void scanRFEnded();
        boolean deviceFound(BluetoothDeviceInfo device);
        void scanFailed();
        void deviceBonded(BluetoothDeviceInfo device);
        void deviceBondDelayed(BluetoothDeviceInfo device);
        void deviceBondFailed(BluetoothDeviceInfo device);
        void deviceConnectionFailed(BluetoothDeviceInfo device);
    }

    /**
     * Receives adapter on/off changes sent from handleActionStateChanged.
     */
    public interface BluetoothStateListener extends BluetoothListener
    {
        void bluetoothStateChanged(boolean enabled);
    }

    /**
     * Marker base type; BaseManager holds listeners as this type, and each dispatch picks
     * sub-interfaces with instanceof.
     */
    public interface BluetoothListener
    {
    }

    /**
     * Describes a found device either from plain fields or by wrapping a BluetoothDevice. Equality
     * and hash use only the address field, so two entries for one address with different RSSI
     * count as the same device.
     */
    public static class BluetoothDeviceInfo
    {
        public boolean rfOnly;
        public String name;
        public String address;
        public int type;
        public BluetoothDevice device;
        public int rssi;

        /**
         * Without a device, the getters below return these stored values.
         */
        public BluetoothDeviceInfo(String name, String address, int type)
        {
            this.name = name;
            this.address = address;
            this.type = type;
        }

        public BluetoothDeviceInfo(BluetoothDevice device){
            this(device,0);
        }

        /**
         * Copies address, name and type when built; the getters later read them again from the
         * device itself.
         */
        public BluetoothDeviceInfo(BluetoothDevice device, int rssi)
        {
            this.device = device;
            this.address = device.getAddress();
            this.name = device.getName();
            this.type = device.getType();
            this.rssi = rssi;
        }
        @Override
        public int hashCode()
        {
            return address.hashCode();
        }

        @Override
        public boolean equals(Object o)
        {
            return o instanceof BluetoothDeviceInfo && address.equals(((BluetoothDeviceInfo) o).address);
        }

        /**
         * Prefers the live device address over the copy taken at construction.
         */
        public String getAddress(){
            return device != null ? device.getAddress() : address;
        }

        public BluetoothDevice getDevice() {return device;}

        public String getName()
        {
            return device != null ? device.getName() : this.name;
        }

        public int getType()
        {
            return device != null ? device.getType() : type;
        }

        public int getRssi()
        {
            return rssi;
        }

        public void setRssi(int rssi)
        {
            this.rssi = rssi;
        }

        /**
         * True makes connectToDevice skip GATT and go straight to the classic path;
         * EndPointDisconnected sets it after BLE setup succeeds.
         */
        public boolean isRfOnly()
        {
            return rfOnly;
        }

        public void setRfOnly(boolean rfOnly)
        {
            this.rfOnly = rfOnly;
        }
    }

    /**
     * Moves registered receivers to the new application context. Each one is unregistered before
     * applicationContext is replaced, because unregisterReceiver must run on the context it was
     * registered with. Only receivers that existed are registered again afterwards. The adapter
     * reference is refreshed last.
     */
    @Override
    public void onContextChanged()
    {
        boolean reregisterToBond = false;
        boolean reregisterToDiscover = false;

        if( this.btBondReceiver != null )
        {
            this.unregisterFromBondReceiver();
            reregisterToBond = true;
        }

        if( this.rfDiscoveryReceiver != null )
        {
            this.unregisterFromRFDiscovery();
            reregisterToDiscover = true;
        }

        this.applicationContext = getContext().getApplicationContext();

        if( reregisterToBond )
        {
            this.registerToBondReceivers();
        }

        if( reregisterToDiscover )
        {
            this.registerToRFDiscovery();
        }

        this.btAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * A local adapter shadows the field; only the disable branch uses it.
     */
    @Override
    public void setEnabled(boolean enable)
    {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (enable)
        {
            // enable() returns true when the adapter is already on or starting; a false result or
            // a missing field adapter falls through to asking the user.
            boolean bluetoothAlreadyOn = this.btAdapter != null && this.btAdapter.enable();
            if (!bluetoothAlreadyOn)
            {
                Intent turnOn = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // The system enable dialog needs an Activity, so the context here must be one or
                // the cast throws.
                Activity a = (Activity) getContext();
                a.startActivityForResult(turnOn, REQUEST_CODE_TURN_BLUETOOTH_ON);
            }
        }
        else
        {
            btAdapter.disable();
        }
    }
    /**
     * Clearing the target first makes deviceFound return false to the scanner until
     * connectToDevice picks a device. The scan is filtered to the glasses' service UUID.
     */
    @Override
    public void scanBleDevices()
    {
        this.connectingDevice = null;

        PhoneLog.i(getContext(), "InitialSetup", "scanBleDevices started");
        GATTCentralService.getInstance().ScanDevices(this, null, null,
                "00006666-0000-1000-8000-00805f9b34fb");
    }

    /**
     * Stopping goes through backgroundHandler so it runs in order with the connect calls posted
     * there.
     */
    @Override
    public void stopBleScanning()
    {
        PhoneLog.i(getContext(), "InitialSetup", "connectToDevice stopBleScanning");
        backgroundHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                GATTCentralService.getInstance().StopScanDevices();
            }
        });
    }

    /**
     * Stops any scan and drops the GATT link in one posted step, so the two happen in that order.
     */
    @Override
    public void disconnectBleDevices()
    {
        PhoneLog.i(getContext(), "InitialSetup", "disconnectBleDevices");
        backgroundHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                GATTCentralService.getInstance().StopScanDevices();
                GATTCentralService.getInstance().disconnect();
            }
        });
    }

    /**
     * Runs on the caller's thread: it drops the GATT link, then unpairs every bonded device named
     * with the glasses prefix.
     */
    @Override
    public void resetDevices()
    {
        GATTCentralService.getInstance().disconnect();
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
        if(null != bondedDevices){
            for(BluetoothDevice item : bondedDevices){
                // Only bonded devices whose name starts with "zalrafen_" (case ignored) are
                // unpaired; unnamed devices are skipped.
                if(item.getName() != null && (item.getName().toLowerCase().startsWith("zalrafen_"))){
                    BluetoothUtils.unPairDevice(item);
                }
            }
        }
    }

    /**
     * True only for a bonded device whose name has the prefix and whose type is not LE-only. For
     * example, a DUAL-type "Zalrafen_A1" counts, while an LE-only device with the same name does
     * not. Reads the btAdapter field, so onContextChanged must have run.
     */
    @Override
    public boolean hasBondedGlasses()
    {
        Set<BluetoothDevice> bondedDevices = btAdapter.getBondedDevices();
        for (BluetoothDevice dv : bondedDevices)
        {
            String name = dv.getName();
            int type = dv.getType();

            boolean isLe = ( type == BluetoothDevice.DEVICE_TYPE_LE);
            boolean nameStartsWithZalrafen = ( name != null && name.toLowerCase().startsWith("zalrafen_"));

            if (!isLe && nameStartsWithZalrafen )
            {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean isBleScanInProgress()
    {
        return GATTCentralService.getInstance().isScanning();
    }

    /**
     * Falls back to the default adapter when onContextChanged has not set the field; with no
     * adapter at all it reports off.
     */
    @Override
    public boolean isBluetoothOn()
    {
        BluetoothAdapter ba = btAdapter != null ? btAdapter : BluetoothAdapter.getDefaultAdapter();
        return ba != null && ba.isEnabled();
    }

    /**
     * Starts one setup attempt. It resets the counters and starts the bond timeout chain, then
     * takes the classic path for RF-only devices or opens a notifying GATT link. GATT results come
     * back through EndPointConnected, DataReady, EndPointError and EndPointDisconnected.
     */
    @Override
    public void connectToDevice(BluetoothDeviceInfo device)
    {
        this.connectingToDeviceInProgress = false;
        this.connectToBLEDeviceRetries = 0;

        this.bondTimeoutCycles = 0;
        this.bondToDeviceRetries = 0;
        // Removing before posting keeps a single timeout chain when connectToDevice is called
        // again.
        backgroundHandler.removeCallbacks( bondDeviceTimeoutRunnable );
        backgroundHandler.postDelayed( bondDeviceTimeoutRunnable, 10000L );

        PhoneLog.i(getContext(), "InitialSetup", "connectToDevice " + device.getName() + " Type: " + device.getType() + " RF Only=" + device.isRfOnly());
        this.connectingDevice = device;
        if(this.connectingDevice.isRfOnly()){
            // The target's own device always matches its own address in handleActionFound, so this
            // enters the classic path at once; it needs a non-null device.
            this.handleActionFound( this.connectingDevice.device);
        }
        else
        {
            this.waitingForRFCommConnection = false;
            this.bleDeviceConnectedSuccessfully = false;
            // The GATT connect runs on backgroundHandler, the same handler used for scan stop and
            // disconnect.
            backgroundHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    GATTCentralService.getInstance().connectNotify(connectingDevice.getDevice().getAddress(), "00006666-0000-1000-8000-00805f9b34fb", "00001234-0000-1000-8000-00805f9b34fb", -1L, EvsBluetoothManager.this);
                }
            });
        }
    }

    /**
     * Kept as one instance so connectToBondedDevice can remove a pending post before adding
     * another.
     */
    public Runnable connectInBackgroundRunnable = new Runnable()
    {
        @Override
        public void run() {
            connectToBondedDeviceInBackground();
        }
    };

    /**
     * Repeated calls while one run is queued collapse into a single run on backgroundHandler.
     */
    private void connectToBondedDevice()
    {
        backgroundHandler.removeCallbacks( connectInBackgroundRunnable );
        backgroundHandler.post( connectInBackgroundRunnable );
    }

    /**
     * Final step: drop the GATT link, mark pairing, stop discovery and store the device. It exits
     * when no target is set or this attempt already ran.
     */
    private void connectToBondedDeviceInBackground()
    {
        if( this.connectingDevice == null )
        {
            return;
        }

        // The GATT link is dropped before the flag check, so even a repeated call disconnects
        // GATT.
        GATTCentralService.getInstance().disconnect();
        this.pairingInProgress = true;

        Context context = getContext();
        BluetoothDevice device = this.connectingDevice.device;

        if( connectingToDeviceInProgress )
        {
            PhoneLog.i(context, "InitialSetup", "Connection already in progress " + device.getName());
            return;
        }

        this.connectingToDeviceInProgress = true;

        PhoneLog.i(context, "InitialSetup", "Connecting to device " + device.getName());


        // Cancel the discovery
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if( btAdapter.isDiscovering() )
        {
            btAdapter.cancelDiscovery();
        }

        this.setConfiguredDeviceAddress(device);

        PhoneLog.i(context, "InitialSetup", "Connection to device " + device.getName()  + " - allowing btService to connect");
    }

    /**
     * Unregisters both the discovery and bond receivers, then saves the device's address and name
     * under the CONNECT_BLUETOOTH keys and commits.
     */
    private void setConfiguredDeviceAddress(BluetoothDevice device)
    {
        this.unregisterFromRFDiscovery();
        this.unregisterFromBondReceiver();

        PhoneLog.i(getContext(), "InitialSetup", "connection succeeded to " + device.getName() + " allowing the application to connect");
        EvsPhonePreferencesManager pm = EvsPhonePreferencesManager.getInstance();
        pm.putString(EvsPhonePreferencesManager.Keys.CONNECT_BLUETOOTH, device.getAddress());
        pm.putString(EvsPhonePreferencesManager.Keys.CONNECT_BLUETOOTH_NAME, device.getName());
        pm.commit();
    }


    /**
     * Counts 10 second runs of bondDeviceTimeoutRunnable; reset by connectToDevice.
     */
    public int bondTimeoutCycles = 0;
    public int bondToDeviceRetries;

    /**
     * Sends the on/off state only to listeners implementing BluetoothStateListener, on the main
     * thread.
     */
    private void bluetoothStateChanged( final boolean enabled )
    {
            this.forEachOnMainThread(new Callback<EvsBluetoothManager.BluetoothListener>()
            {
                @Override
                public void on(EvsBluetoothManager.BluetoothListener listener)
                {
                    if (listener instanceof EvsBluetoothManager.BluetoothStateListener)
                    {
                        ((BluetoothStateListener) listener).bluetoothStateChanged( enabled);
                    }
                }
            });
    }


    /**
     * Only records that pairing is under way; the broadcast is logged and not answered here.
     */
    private void handlePairingRequest(Context context, Intent intent)
    {
        pairingInProgress = true;
        String action = intent.getAction();
        PhoneLog.i(getContext(), "InitialSetup", "PairingRequest with action " + action);
    }

    /**
     * Acts only on the current target after BLE setup succeeded. The target is matched by name,
     * ignoring case, not by address.
     */
    private void handleBondStateChanged(Context context, Intent intent)
    {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

        if( this.connectingDevice == null || !bleDeviceConnectedSuccessfully )
        {
            return;
        }

        String name1 = this.connectingDevice.getName();
        String name2 = device.getName();

        // A target with no name never matches, so every bond event is ignored for it.
        if( name1 == null || !name1.equalsIgnoreCase(name2) )
        {
            PhoneLog.i(getContext(), "InitialSetup", "handleBondStateChanged: not on target device to state " + device.getBondState());
            return;
        }


        final int bondState = device.getBondState();
        PhoneLog.i(getContext(), "InitialSetup", "handleBondStateChanged: " + device + " " + bondState + " " + device.getName() + " " + device.getType());

        // Bonded: pairing ends, the background connect is queued, and listeners get deviceBonded
        // with a fresh info wrapping the broadcast device.
        if( bondState == BluetoothDevice.BOND_BONDED)
        {
            pairingInProgress = false;
            PhoneLog.i(getContext(), "InitialSetup", "=================== Paring ok - connecting");
            connectToBondedDevice();
            this.forEachOnMainThread(new Callback<EvsBluetoothManager.BluetoothListener>()
            {
                @Override
                public void on(EvsBluetoothManager.BluetoothListener listener)
                {
                    if (listener instanceof EvsBluetoothManager.BluetoothOperationListener)
                    {
                        ((BluetoothOperationListener) listener).deviceBonded(new BluetoothDeviceInfo(device));
                    }

                }
            });
        }
        else if( bondState == BluetoothDevice.BOND_NONE)
        {
            if( pairingInProgress )
            {
                if(bondToDeviceRetries >= MAX_CONNECTION_RETRIES)
                {
                    bondToDeviceRetries++;
                }
                else
                {
                    this.forEachOnMainThread(new Callback<EvsBluetoothManager.BluetoothListener>()
                    {
                        @Override
                        public void on(EvsBluetoothManager.BluetoothListener listener)
                        {
                            if (listener instanceof EvsBluetoothManager.BluetoothOperationListener)
                            {
                                ((BluetoothOperationListener) listener).deviceBondFailed(connectingDevice);
                            }
                        }
                    });
                    pairingInProgress = false;
                }
            }
            pairingInProgress = false;
        }
    }
    /**
     * Handles only initialSetupDone. Success needs both an OK result in the envelope and a true
     * result field in the content. A failure notifies deviceConnectionFailed. EndPointDisconnected
     * reads bleDeviceConnectedSuccessfully to choose between counting a BLE retry and switching to
     * classic discovery.
     */
    private void handleGenericData(String macAddress, BleGenericData data)
    {
        PhoneLog.i(getContext(), "InitialSetup", "handleGenericData message.Type = " + data.Type + "  MsgData=" + new String( data.getJsonData() ) );

        if( data.Type == OutMsgType.initialSetupDone )
        {
            boolean success =  false;
            if( EvsOutMsg.isResultOk( data.getJsonData() ) )
            {
                InitialSetupDone setupDone = EvsOutMsg.extractContentObject(data.getJsonData(), InitialSetupDone.class);
                success = setupDone.result;
            }

            // The GATT link is dropped only while BLE setup has not yet been marked successful;
            // the flag is set after this check.
            if( !bleDeviceConnectedSuccessfully )
            {
                GATTCentralService.getInstance().disconnect();
            }

            if( success )
            {
                bleDeviceConnectedSuccessfully = true;
            }
            else
            {
                this.forEachOnMainThread(new Callback<EvsBluetoothManager.BluetoothListener>()
                {
                    @Override
                    public void on(EvsBluetoothManager.BluetoothListener listener)
                    {
                        if (listener instanceof EvsBluetoothManager.BluetoothOperationListener)
                        {
                            ((BluetoothOperationListener) listener).deviceConnectionFailed(connectingDevice);
                        }
                    }
                });
            }

        }
    }

    /**
     * Non-null means registered on applicationContext; onContextChanged uses that to decide
     * whether to register again.
     */
    public BroadcastReceiver rfDiscoveryReceiver;

    /**
     * Replaces any existing discovery receiver with a fresh one listening for ACTION_FOUND. A
     * registration error is logged and leaves no receiver.
     */
    private void registerToRFDiscovery()
    {
        if( this.rfDiscoveryReceiver != null )
        {
            this.unregisterFromRFDiscovery();
        }

        PhoneLog.i(getContext(), "InitialSetup", "Registering to RF discovery");
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);

        try
        {
            // Reached only when the earlier unregister threw and left the field set; a second
            // throw here skips registration and goes to the catch.
            if( this.rfDiscoveryReceiver != null )
            {
                this.applicationContext.unregisterReceiver(this.rfDiscoveryReceiver);
                this.rfDiscoveryReceiver = null;
            }
            rfDiscoveryReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    // Get the BluetoothDevice object from the Intent
                    BluetoothDevice device = intent.getParcelableExtra( BluetoothDevice.EXTRA_DEVICE );

                    // Every found device is passed on; handleActionFound filters by the target's
                    // address.
                    handleActionFound(device);
                }
            };

            // Register the BroadcastReceiver
            applicationContext.registerReceiver(rfDiscoveryReceiver, filter);
        }
        catch (IllegalArgumentException e)
        {
            PhoneLog.e(getContext(), "InitialSetup", "Unable to register", e);
        }
    }

    /**
     * Ignores devices other than the target. For an unbonded target it first starts listening for
     * bond broadcasts. In both cases it queues the background connect, stops discovery and stops
     * listening for further finds. It needs connectingDevice to be non-null.
     */
    private void handleActionFound( BluetoothDevice foundDevice)
    {
        if ( !foundDevice.getAddress().equals(this.connectingDevice.getAddress())) {
            return;
        }
        PhoneLog.i(getContext(), "InitialSetup", "Device found on RF, checking bond state");
        if( foundDevice.getBondState() != BluetoothDevice.BOND_BONDED )
        {
            registerToBondReceivers();

            PhoneLog.i(getContext(), "InitialSetup", "Calling pair on device " + this.connectingDevice.device.getName());
        }
        else
        {
            PhoneLog.i(getContext(), "InitialSetup", "Device already bonded, ");
        }
        this.connectToBondedDevice();
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        this.unregisterFromRFDiscovery();
    }

    /**
     * Unregistering is tolerant: an IllegalArgumentException is logged and the field keeps its
     * value.
     */
    private void unregisterFromRFDiscovery()
    {
        PhoneLog.i(getContext(), "InitialSetup", "Unregistering from RF discovery");
        try
        {
            if( rfDiscoveryReceiver != null )
            {
                applicationContext.unregisterReceiver(rfDiscoveryReceiver);
                rfDiscoveryReceiver = null;
            }
        }
        catch( IllegalArgumentException e )
        {
            PhoneLog.e(getContext(), "InitialSetup", "Unable to unregister", e);
        }
    }

    /**
     * The receiver is registered before discovery starts, so no ACTION_FOUND broadcast is missed.
     */
    private void validateAndPairDevice( BluetoothDeviceInfo device)
    {
        PhoneLog.i(getContext(), "InitialSetup", "Start RF discovery to locate the device");
        this.registerToRFDiscovery();
        BluetoothAdapter.getDefaultAdapter().startDiscovery();
    }

    /**
     * Non-null means registered on applicationContext for pairing-request and bond-state
     * broadcasts.
     */
    public BroadcastReceiver btBondReceiver;

    /**
     * Any previous bond receiver is unregistered first without a try block, so one broadcast is
     * never delivered to two receivers.
     */
    private void registerToBondReceivers()
    {
        if( this.btBondReceiver != null )
        {
            this.applicationContext.unregisterReceiver(this.btBondReceiver);
            this.btBondReceiver = null;
        }

        PhoneLog.i(getContext(), "InitialSetup", "Registering to bluetooth bond state");
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);

        btBondReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                PhoneLog.i(getContext(), "InitialSetup", "onReceive action[" + action + "]");
                // Broadcasts without an action are dropped before the switch, which cannot take a
                // null string.
                if(action == null){
                    return;
                }
                switch( action )
                {
                    case BluetoothDevice.ACTION_PAIRING_REQUEST:
                    {
                        handlePairingRequest(context, intent);
                        break;
                    }
                    case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                    {
                        handleBondStateChanged(context, intent);
                        break;
                    }
                }
            }
        };
        applicationContext.registerReceiver(btBondReceiver, filter);
    }

    private void unregisterFromBondReceiver()
    {
        PhoneLog.i(getContext(), "InitialSetup", "Unregistering from bluetooth bond state");
        if(btBondReceiver != null)
        {
            applicationContext.unregisterReceiver(btBondReceiver);
            btBondReceiver = null;
        }
    }

    /**
     * Registers an adapter on/off receiver while the manager is resumed, replacing any earlier
     * one; onPause removes it.
     */
    @Override
    public void onResume()
    {
        this.isResumed = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

        if( this.btReceiver != null )
        {
            this.applicationContext.unregisterReceiver(this.btReceiver);
            this.btReceiver = null;
        }

        btReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                if(action == null){
                    return;
                }
               if(action.equals(BluetoothDevice.ACTION_FOUND)){
                   return;
               }
                PhoneLog.i(getContext(), "InitialSetup", "onReceive action[" + action + "]");
                switch( action )
                {
                    case BluetoothAdapter.ACTION_STATE_CHANGED:
                    {
                        handleActionStateChanged(context, intent);
                        break;
                    }
                }
            }
        };

        applicationContext.registerReceiver(btReceiver, filter);
    }

    /**
     * Only settled states reach listeners. OFF sends false, and ON re-reads the state through
     * BluetoothUtils. Transitional states are only logged. A missing extra reads as ERROR and
     * matches no case.
     */
    private void handleActionStateChanged(Context context, Intent intent)
    {
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        switch(state)
        {
            case BluetoothAdapter.STATE_OFF: {
                bluetoothStateChanged(false);
                PhoneLog.i(getContext(), "InitialSetup", "STATE_OFF");
                break;
            }
            case BluetoothAdapter.STATE_TURNING_OFF: {
                PhoneLog.i(getContext(), "InitialSetup", "STATE_TURNING_OFF");
                break;
            }
            case BluetoothAdapter.STATE_ON: {
                PhoneLog.i(getContext(), "InitialSetup", "STATE_ON");
                bluetoothStateChanged( BluetoothUtils.isBluetoothOn() );
                break;
            }
            case BluetoothAdapter.STATE_TURNING_ON: {
                PhoneLog.i(getContext(), "InitialSetup", "STATE_TURNING_ON");
                break;
            }
        }
    }

    /**
     * Adapter state receiver; non-null only between onResume and onPause.
     */
    public BroadcastReceiver btReceiver;

    @Override
    public void onPause()
    {
        this.isResumed = false;
        if(this.btReceiver != null)
        {
            applicationContext.unregisterReceiver(btReceiver);
            this.btReceiver = null;
        }
    }

    @Override
    public void onDestroy()
    {
    }

    /**
     * Each scan result goes to listeners as a new info carrying its RSSI. The return value tells
     * the scanner whether a connection target is set.
     */
    @Override
    public boolean deviceFound(final BluetoothDevice device, final int rssi)
    {
        this.forEachOnMainThread(new Callback<EvsBluetoothManager.BluetoothListener>()
        {
            @Override
            public void on(EvsBluetoothManager.BluetoothListener listener)
            {
                if (listener instanceof EvsBluetoothManager.BluetoothOperationListener)
                {
                    BluetoothDeviceInfo deviceInfo = new BluetoothDeviceInfo(device, rssi);
                    ((BluetoothOperationListener) listener).deviceFound(deviceInfo);
                }
            }
        });

        return this.connectingDevice != null;
    }

    /**
     * Forwards a scan failure to operation listeners on the main thread.
     */
    @Override
    public void scanFailed()
    {
        PhoneLog.i(getContext(), "InitialSetup", "scanFailed");
        this.forEachOnMainThread(new Callback<EvsBluetoothManager.BluetoothListener>()
        {
            @Override
            public void on(EvsBluetoothManager.BluetoothListener listener)
            {
                if (listener instanceof EvsBluetoothManager.BluetoothOperationListener)
                {
                    ((BluetoothOperationListener) listener).scanFailed();
                }
            }
        });
    }

    /**
     * BLE scan end is reported as scanBleEnded.
     */
    @Override
    public void scanEnded()
    {
        PhoneLog.i(getContext(), "InitialSetup", "scanEnded");
        this.forEachOnMainThread(new Callback<EvsBluetoothManager.BluetoothListener>()
        {
            @Override
            public void on(EvsBluetoothManager.BluetoothListener listener)
            {
                if (listener instanceof EvsBluetoothManager.BluetoothOperationListener)
                {
                    ((BluetoothOperationListener) listener).scanBleEnded();
                }
            }
        });
    }

    /**
     * Rebuilds one reply from notified chunks. A chunk that fails to append is tried again as the
     * start of a new message, and is dropped if that also fails. For example, a reply spread over
     * three notifications goes through appendFirst, then append twice, and completes on the third.
     * Errors while handling are printed, and the buffer is cleared either way.
     */
    @Override
    public void DataReady(String macAddress, String serviceUUID, String characteristicUUID, byte[] data)
    {
        PhoneLog.i(getContext(), "InitialSetup", "DataReady: bytes.len=" + data.length + " bytes=" +  DataUtils.byteArrayToHex( data, 0, data.length ));
        if( _genericData == null )
        {
            _genericData = new BleGenericData<OutMsgType>(OutMsgType.values(), true);

            if( !_genericData.appendFirst( data) )
            {
                PhoneLog.i(getContext(), "InitialSetup", " ===============\t\tBAD start packet ...    =============== ");
                _genericData = null;
                return;
            }
        }
        else
        {
            if( !_genericData.append( data) )
            {
                PhoneLog.i(getContext(), "InitialSetup", " ===============\t\tBAD packet appending ...    =============== ");

                _genericData = new BleGenericData<OutMsgType>(OutMsgType.values(), true);

                if( !_genericData.appendFirst(data) )
                {
                    PhoneLog.i(getContext(), "InitialSetup", " ===============\t\tBAD start packet 2 ...    =============== ");
                    _genericData = null;
                    return;
                }
            }
        }

        if( _genericData.isCompleted() )
        {
            try
            {
                handleGenericData(macAddress, _genericData);
            }
            catch (Exception e) { e.printStackTrace(); }

            _genericData = null;
        }
    }

    /**
     * Writes the setup request on the same service and characteristic that connectToDevice
     * subscribed to. The request carries this phone's adapter name and the type "ANDROID". The
     * glasses' reply arrives through DataReady.
     */
    @Override
    public void EndPointConnected(String macAddress, String serviceUUID, String characteristicUUID)
    {
        PhoneLog.i(getContext(), "InitialSetup", "endPointConnected" + macAddress);

        InitialSetupMessage outData = new InitialSetupMessage();
        outData.deviceName = btAdapter.getName();
        outData.deviceType = "ANDROID";

        byte[] pkt = makeOutPkt(EventType.INITIAL_SETUP, gson.toJson(outData));
        GATTCentralService.getInstance().write(connectingDevice.device.getAddress(), "00006666-0000-1000-8000-00805f9b34fb", "00001234-0000-1000-8000-00805f9b34fb", pkt);
    }
    /**
     * The event byte is the enum ordinal, so reordering EventType changes what goes on the wire.
     * The stream is pre-sized to 13 bytes plus the payload, and it grows if more is written.
     * getBytes uses the platform default charset.
     */
    private byte[] makeOutPkt(EventType type, String content)
    {
        byte[] outData = content.getBytes();
        ByteArrayOutputStream outStream = new ByteArrayOutputStream(13 + outData.length);
        EvsOutMsg.writeOutMessage(outStream, (byte)type.ordinal(), outData, null, 0x80, true);
        return outStream.toByteArray();
    }

    /**
     * Any endpoint error is reported as a failed connection for the current target.
     */
    @Override
    public void EndPointError(String macAddress, String serviceUUID, String characteristicUUID, String error)
    {
        PhoneLog.i(getContext(), "InitialSetup", "endPointError" + macAddress + " data=" + error);
        this.forEachOnMainThread(new Callback<EvsBluetoothManager.BluetoothListener>()
        {
            @Override
            public void on(EvsBluetoothManager.BluetoothListener listener)
            {
                if (listener instanceof EvsBluetoothManager.BluetoothOperationListener)
                {
                    ((BluetoothOperationListener) listener).deviceConnectionFailed(connectingDevice);
                }
            }
        });
    }

    /**
     * Before BLE setup succeeds, each disconnect is counted. The first three only raise the
     * counter from 0 to 3, and the fourth notifies deviceConnectionFailed. After success, it
     * switches the target to the classic path once; waitingForRFCommConnection makes later
     * disconnects return early.
     */
    @Override
    public void EndPointDisconnected(String macAddress, String serviceUUID, String characteristicUUID)
    {
        PhoneLog.i(getContext(), "InitialSetup", "endPointDisconnected mac=" + macAddress  + " bleDevicePairedSuccessfully=" + this.bleDeviceConnectedSuccessfully + " waitingForRFCommConnection=" + this.waitingForRFCommConnection);

        if( this.connectingDevice == null )
        {
            return;
        }

        if(this.waitingForRFCommConnection)
        {
            return;
        }

        if( !this.bleDeviceConnectedSuccessfully )
        {
            if(connectToBLEDeviceRetries < MAX_CONNECTION_RETRIES)
            {
                PhoneLog.i(getContext(), "InitialSetup", "endPointDisconnected mac=" + macAddress  + " connectToBLEDeviceRetries=" + connectToBLEDeviceRetries);
                connectToBLEDeviceRetries++;
            }
            else
            {
                this.forEachOnMainThread(new Callback<EvsBluetoothManager.BluetoothListener>()
                {
                    @Override
                    public void on(EvsBluetoothManager.BluetoothListener listener)
                    {
                        if (listener instanceof EvsBluetoothManager.BluetoothOperationListener)
                        {
                            ((BluetoothOperationListener) listener).deviceConnectionFailed(connectingDevice);
                        }
                    }
                });
            }
            return;
        }

        // Marking the target RF-only means a later connectToDevice with it skips GATT.
        this.connectingDevice.setRfOnly(true);
        this.waitingForRFCommConnection = true;
        this.validateAndPairDevice(this.connectingDevice);
    }


    /**
     * Runs every 10 seconds from connectToDevice. It stops quietly once there is no target, the
     * device is bonded or the glasses are connected. Trace: runs at 10 and 20 s only count up.
     * Runs at 30, 40, 50 and 60 s send deviceBondDelayed. The run at 70 s, with the count at 6,
     * sends deviceBondFailed and does not reschedule.
     */
    public Runnable bondDeviceTimeoutRunnable = new Runnable()
    {
        public void run()
        {
            if( connectingDevice == null || connectingDevice.device == null || BluetoothUtils.isDeviceBonded(connectingDevice.device) || ManagerFactory.glassesManager.isGlassesConnected() )
            {
                return;
            }
            if( bondTimeoutCycles < 6 )
            {
                bondTimeoutCycles++;

                if( bondTimeoutCycles > 2 )
                {
                    forEachOnMainThread(new Callback<BluetoothListener>()
                    {
                        @Override
                        public void on(BluetoothListener listener)
                        {
                            if( listener instanceof EvsBluetoothManager.BluetoothOperationListener )
                            {
                                ((BluetoothOperationListener) listener).deviceBondDelayed(connectingDevice);
                            }
                        }
                    });
                }
                backgroundHandler.removeCallbacks( bondDeviceTimeoutRunnable );
                backgroundHandler.postDelayed(bondDeviceTimeoutRunnable, 10000L);
                return;
            }
            PhoneLog.i(getContext(), "InitialSetup", "Bonding timeout reached");
            forEachOnMainThread(new Callback<BluetoothListener>()
            {

                @Override
                public void on(BluetoothListener listener)
                {
                    if( listener instanceof BluetoothOperationListener)
                    {
                        ((BluetoothOperationListener) listener).deviceBondFailed( connectingDevice );
                    }
                }
            });
        }
    };
}
