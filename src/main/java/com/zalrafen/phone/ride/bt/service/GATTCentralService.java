/*
 * Runs Bluetooth LE central work from one shared instance: callers register service/characteristic
 * endpoints per device address, and a worker thread waking every 500 ms connects, discovers
 * services, enables notifications, tracks silence and reconnects with growing delays. GattCallback
 * records link, discovery and data events in the DeviceStatus entries of mac2status, and results
 * reach callers through the three listener interfaces, mostly on one callback thread. The fair
 * one-permit semaphore __lock guards those entries; a scan holds it from ScanDevices until the
 * scan ends, so connection work and every lock-taking call wait meanwhile. Most public calls
 * return false until start sets running.
 */
package com.zalrafen.phone.ride.bt.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.ParcelUuid;

import com.zalrafen.phone.ride.managers.PhoneLog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class GATTCentralService {

    public static final String TAG = "GATTCentralService";
    public static GATTCentralService instance = null;
    /**
     * Upper bound for one scan; the worker checks it every 500 ms, so a scan that is not stopped
     * early ends between 30 and about 30.5 seconds after it started.
     */
    public static final int SCAN_DURATION_MS = 30000;
    /**
     * readAsync tries readCharacteristic up to READ_RETRY_COUNT + 1 times (9), pausing
     * WRITE_SLEEP_MS after each refusal.
     */
    public static final int READ_RETRY_COUNT = 8;
    /**
     * enableNotification makes up to 17 descriptor-write attempts (its loop runs down to 0), while
     * sendData makes up to 16 attempts per chunk.
     */
    public static final int WRITE_RETRY_COUNT = 16;
    /**
     * Descriptor that enableNotification looks up on a characteristic and writes
     * ENABLE_NOTIFICATION_VALUE to; a characteristic without it cannot have notifications enabled
     * here.
     */
    public static final UUID NOTIFY_DESC_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Pause after a refused GATT write or read and between consecutive chunks in sendData; with 16
     * attempts one chunk can wait up to 800 ms before it fails.
     */
    public static int WRITE_SLEEP_MS = 50;

    /**
     * Set by start and cleared by stop; mainLoop exits once it is false and most public calls
     * refuse work while it is false.
     */
    public boolean running = false;
    public Thread worker = null;
    /**
     * Runs writeAsync transfers one after another on a single thread; created in start.
     */
    public ThreadPoolExecutor threadPool = null;
    /**
     * Delivers client callbacks on a single thread in the order they were submitted; created in
     * start.
     */
    public ThreadPoolExecutor callbackThreadPool = null;
    public BluetoothAdapter adapter = null;
    /**
     * Mirrors adapter power as reported by mBtStateReceiver; while it is false the worker skips
     * both scan timing and connection work.
     */
    public boolean isBTon = false;
    /**
     * Fair one-permit semaphore used as the mutex for mac2status and the DeviceStatus maps. Unlike
     * a synchronized block it can be acquired on one thread and released on another, which the
     * scan hold needs: ScanDevices takes it and the worker, onScanFailed, the power receiver or
     * stop gives it back.
     */
    public Semaphore __lock = new Semaphore(1, true);

    /**
     * Per-device state, keyed in mac2status by the uppercase address. Registrations
     * (service2charUUIDS, uuid2callback, uuid2timeout and the keys of uuid2notificationEnabled)
     * survive a link drop so the worker can reconnect, while uuid2char, uuid2connected and
     * uuid2retries describe only the current connection and are cleared on each disconnect.
     */
    class DeviceStatus {
        public String name = null;
        public BluetoothGatt gatt = null;
        /**
         * connected true while connecting is also true means the link is up but services are not
         * yet resolved; only connected with connecting false counts as a ready link.
         */
        public boolean connected = false;
        /**
         * Flags the link for teardown; mainLoopLogic disconnects it, keeping registrations, once
         * more than 2 s have passed since connectionStartTime.
         */
        public boolean pendingDisconnected = false;
        /**
         * Time of the latest connect attempt; drives the 45 s connection timeout and the 2 s grace
         * before a pending disconnect is carried out.
         */
        public long connectionStartTime = 0;
        /**
         * Time discoverServices was last issued; 0 makes the worker start discovery on its next
         * pass, because now minus 0 exceeds 20000 ms.
         */
        public long discoveryStartTime = 0;
        public boolean connecting = false;
        public boolean requestLargeMTU = false;
        /**
         * Bytes per characteristic write used by sendData, two of which hold its chunk header;
         * onMtuChanged replaces the starting value of 20.
         */
        public int MTU = 20;
        /**
         * Time an MTU request was sent, or -1 when none is outstanding; more than 2 s without
         * onMtuChanged flags a pending disconnect.
         */
        public long requestMTUTime = -1;
        /**
         * Characteristics resolved on the current connection, keyed by makeKey; a key is absent
         * until discovery or connect finds its characteristic.
         */
        public Map<String, BluetoothGattCharacteristic> uuid2char = new HashMap<>(16);
        /**
         * Last time an endpoint showed life (descriptor write confirmed or notification received);
         * 0 tells the worker to enable notifications for it again on its next pass.
         */
        public Map<String, Long> uuid2connected = new HashMap<>(16);
        /**
         * Longest silence allowed per endpoint: the caller's timeout plus 2000 ms, or
         * Long.MAX_VALUE when no positive timeout was given.
         */
        public Map<String, Long> uuid2timeout = new HashMap<>(16);
        /**
         * Keepalive retries since the characteristic was last resolved; the fourth counted timeout
         * flags the device for a pending disconnect.
         */
        public Map<String, Long> uuid2retries = new HashMap<>(16);
        /**
         * Presence of a key marks a notify endpoint; its value turns true only when
         * onDescriptorWrite confirms the enable and is set back to false on each link drop.
         */
        public Map<String, Boolean> uuid2notificationEnabled = new HashMap<>(16);
        public Map<String, IDataCallback> uuid2callback = new HashMap<>(16);
        /**
         * Registered characteristic UUIDs per lowercase service UUID; discovery resolves exactly
         * these, and removing the last one through the per-endpoint disconnect drops the whole
         * device.
         */
        public Map<String, Set<String>> service2charUUIDS = new HashMap<>(16);

        public int gattErrorCounter = 0;
        /**
         * Time of the last link drop seen in onConnectionStateChange; the worker waits
         * reconnectTime ms after it before reconnecting, and 0 means no wait.
         */
        public long lastDisconnectedTime = 0;
        /**
         * Reconnect delay in ms; each drop multiplies it by 1.5 up to 30000 (2000, 3000, 4500,
         * 6750, ...) and a successful connect resets it to 2000.
         */
        public int reconnectTime = 2000;

        private DeviceStatus() {}

        /**
         * Keys have the form service:char and UUID strings contain hyphens but no colons, so index
         * 1 of the split is the characteristic and index 0 the service.
         */
        public String CharUUIDfromKey(String key) {
            return key.split(":")[1];
        }

        public String ServiceUUIDfromKey(String key) {
            return key.split(":")[0];
        }

        /**
         * Both parts are lowercased so keys built from caller input and keys built from GATT
         * objects in GattCallback match.
         */
        public String makeKey(String ServiceUUID, String CharUUID) {
            return ServiceUUID.toLowerCase() + ":" + CharUUID.toLowerCase();
        }
    }
    /**
     * Registered devices by uppercase address; connect adds entries and only a disconnect with
     * clear set removes them.
     */
    public Map<String, DeviceStatus> mac2status = new HashMap<>(5);
    public Context mCtx = null;
    /**
     * Requests an early end of the running scan; set by StopScanDevices or when deviceFound
     * returns true, acted on by the worker within about 500 ms, and makes both result callbacks
     * ignore further results meanwhile.
     */
    public boolean _stopscan = false;
    public boolean scanning = false;
    public long scanStartTime = 0;
    /**
     * Lowercased text the found device's name must contain, or null to accept every device.
     */
    public String scanName = null;
    /**
     * Stays set after a scan ends, so a later power-off still reports scanEnded to the last scan's
     * callback.
     */
    public IScanCallback scanCallback = null;
    /**
     * Obtained lazily from the adapter and then reused for later scans.
     */
    public BluetoothLeScanner mLeScanner = null;
    /**
     * Tracks adapter power so the worker pauses while Bluetooth is off and resumes after it is
     * back on.
     */
    public final BroadcastReceiver mBtStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                return;
            }

            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            switch (state) {
                case BluetoothAdapter.STATE_OFF:
                case BluetoothAdapter.STATE_TURNING_OFF:
                    // The worker skips all work while isBTon is false, so it would never end a
                    // running scan itself; the release below takes its place.
                    isBTon = false;
                    // Releases the permit a running scan held, only if a scan was running.
                    if (scanning) {
                        scanning = false;
                        __lock.release();
                    }
                    // scanEnded is queued whenever a scan callback has ever been set, whether or
                    // not a scan was running.
                    if (scanCallback != null) {
                        callbackThreadPool.submit(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    scanCallback.scanEnded();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                    // Links are torn down with clear false, so all registrations stay and the
                    // worker reconnects once Bluetooth is on again. This waits for the lock, and
                    // it follows the scan release above so a scan hold cannot keep it waiting.
                    __lock.acquireUninterruptibly();
                    try {
                        for (String mac : mac2status.keySet()) {
                            disconnect(mac, false, true);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    __lock.release();
                    break;
                case BluetoothAdapter.STATE_ON:
                    try {
                        // The adapter reference is refreshed before isBTon lets the worker use it
                        // again.
                        BluetoothManager bluetoothManager = (BluetoothManager) mCtx.getSystemService(Context.BLUETOOTH_SERVICE);
                        adapter = bluetoothManager.getAdapter();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    isBTon = true;
                    break;
                case BluetoothAdapter.STATE_TURNING_ON:
                default:
                    //do nothing
                    break;
            }
        }
    };

    /**
     * Scan callback for Android versions before Lollipop, registered through adapter.startLeScan
     * in ScanDevices.
     */
    public final BluetoothAdapter.LeScanCallback mLeScanCallbackOld = new BluetoothAdapter.LeScanCallback() {
        static final int DATA_TYPE_LOCAL_NAME_SHORT = 0x08;
        static final int DATA_TYPE_LOCAL_NAME_COMPLETE = 0x09;
        // Walks the advertisement as length-prefixed records, where one length byte covers the
        // type byte plus data, and returns the first shortened or complete local name. Example:
        // bytes 05 09 41 42 43 44 give len 5, type 0x09 and the 4-byte name ABCD. A zero length
        // ends the walk, and a record running past the array end throws, giving null.
        private String parseNameFromBytes(byte[] scanRecord) {
            try {
                int startPos = 0;
                while (startPos < scanRecord.length) {
                    final int len = (int) (scanRecord[startPos++] & 0xFF);
                    if (len == 0) break;
                    final int dataType = (int) (scanRecord[startPos++] & 0xFF);
                    if (dataType == DATA_TYPE_LOCAL_NAME_SHORT
                            || dataType == DATA_TYPE_LOCAL_NAME_COMPLETE) {
                        byte[] nameBytes = new byte[len - 1];
                        System.arraycopy(scanRecord, startPos, nameBytes, 0, len - 1);
                        return new String(nameBytes);
                    }
                    // Skips the data of a record of another type; startPos has already passed its
                    // type byte, hence len - 1.
                    startPos += len - 1;
                }
                return null;
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {

            PhoneLog.i(mCtx, TAG, "onScanResult device=" + device + " name=" + device.getName() + " rssi=" + rssi + " type=" + device.getType());
            // Results are dropped when no callback is set, no scan is running or a stop has been
            // requested.
            if (scanCallback == null) {
                return;
            }
            if (!scanning || _stopscan) {
                return;
            }

            // The name falls back from the device's own name to the advertised one and then to the
            // address, so the name filter below can also match part of an address.
            String name = device.getName();
            if (null == name) {
                name = parseNameFromBytes(scanRecord);
            }

            if (null == name) {
                name = device.getAddress();
            }

            if (scanName != null && !name.toLowerCase().contains(scanName)) {
                return;
            }

            // deviceFound runs on the callback thread; a true return asks the worker to end the
            // scan.
            callbackThreadPool.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (scanCallback.deviceFound(device, rssi)) {
                            _stopscan = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };

    public ScanCallback mLeScanCallback = null;

    /**
     * Creates mLeScanCallback once, on Lollipop and later; the same object is later passed to
     * startScan, flushPendingScanResults and stopScan.
     */
    private void createLeScanner() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        if (null != mLeScanCallback) {
            return;
        }
        mLeScanCallback = new ScanCallback() {

            @Override
            public void onScanResult(int callbackType, final ScanResult result) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    return;
                }
                PhoneLog.i(mCtx, TAG, "onScanResult type=" + callbackType + " device=" + result.getDevice() + " name=" + result.getDevice().getName() + " rssi=" + result.getRssi() + " type=" + result.getDevice().getType());
                if (scanCallback == null) {
                    return;
                }
                if (!scanning || _stopscan) {
                    return;
                }
                final BluetoothDevice device = result.getDevice();
                String name = device.getName();
                // A missing name, or one containing a colon, is replaced by the advertised device
                // name when the result carries a scan record.
                if (name == null || name.contains(":")) {
                    if (null != result.getScanRecord()) {
                        name = result.getScanRecord().getDeviceName();
                    }
                }
                if (null == name) {
                    name = device.getAddress();
                }

                if (scanName != null && !name.toLowerCase().contains(scanName)) {
                    return;
                }

                // The RSSI is read inside the task from the result captured here.
                callbackThreadPool.submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            int rssi = 0;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                rssi = result.getRssi();
                            }
                            if (scanCallback.deviceFound(device, rssi)) {
                                _stopscan = true;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                PhoneLog.e(mCtx, TAG, "onBatchScanResults results=" + results.size());
                for (ScanResult result : results) {
                    // just call the onScanResult callback for results
                    onScanResult(0, result);
                }
            }

            // A platform scan failure clears all scan state and gives back the lock taken in
            // ScanDevices, so the worker resumes connection work; unlike the other scan callbacks,
            // scanFailed is called directly on the platform's thread.
            @Override
            public void onScanFailed(int errorCode) {
                if (scanCallback != null) {
                    scanCallback.scanFailed();
                }
                PhoneLog.e(mCtx, TAG, "onScanFailed errorCode=" + errorCode);
                scanning = false;
                _stopscan = false;
                scanStartTime = 0;
                scanName = null;
                __lock.release();
            }
        };
    }

    /**
     * Turns local notification delivery on or off and, when enabling, queues the descriptor write
     * that asks the peripheral to send notifications. True means the write was accepted for
     * sending; the confirmation arrives later in onDescriptorWrite, which sets
     * uuid2notificationEnabled. False for an unregistered device, a refused
     * setCharacteristicNotification, a missing descriptor or 17 refused write attempts.
     */
    private boolean enableNotification(boolean enable, final BluetoothGatt gatt, final BluetoothGattCharacteristic c) {
        final String CharUUID = c.getUuid().toString();
        final String mac = gatt.getDevice().getAddress();
        DeviceStatus ds = mac2status.get(mac);
        if (null != ds) {
            boolean rc = false;
            try {
                rc = gatt.setCharacteristicNotification(c, enable);
                if (!rc) {
                    PhoneLog.e(mCtx, TAG, "setCharacteristicNotification failed! "+ds.name + " " + mac + " " + CharUUID);
                    return false;
                }

                // Disabling only stops local delivery; no descriptor is written.
                if (false == enable) {
                    return true;
                }

                BluetoothGattDescriptor descriptor = c.getDescriptor(NOTIFY_DESC_UUID);
                if (null == descriptor) {
                    PhoneLog.e(mCtx, TAG, "Cannot get desc "+ds.name + " " + mac + " " + CharUUID);
                    return false;
                }

                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                // A refused writeDescriptor is retried after WRITE_SLEEP_MS, at most 17 tries and
                // about 850 ms of sleep in total.
                for (int i = WRITE_RETRY_COUNT; i >= 0; i--) {
                    rc = gatt.writeDescriptor(descriptor);
                    if (rc) {
                        break;
                    }
                    try {
                        Thread.sleep(WRITE_SLEEP_MS);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                rc = false;
            }

            if (!rc) {
                PhoneLog.e(mCtx, TAG, "Enable notifications Failed! " + ds.name + " " + mac+" " + CharUUID);
                return false;
            } else {
                PhoneLog.i(mCtx, TAG, "Enable notifications good "+ ds.name + " " + mac + " " + CharUUID);
            }
            return true;
        }
        return false;
    }

    /**
     * Creates the executors, checks for BLE, obtains and if needed powers on the adapter,
     * registers the power receiver and launches the worker. Returns false when BLE is absent or
     * the adapter cannot be obtained or enabled; running then stays false and no worker is
     * started.
     */
    public boolean start(Context baseContext) {

        mCtx = baseContext;
        // Core size 0, maximum 1 and an unbounded queue give one thread that runs tasks in
        // submission order and exits after 60 s idle, so queued async writes never overlap.
        threadPool = new ThreadPoolExecutor(0, 1,
                60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r,"GATTCentralService threadPool");
            }
        });

        // Same single-thread setup, so client callbacks arrive in submission order and never run
        // concurrently with each other.
        callbackThreadPool = new ThreadPoolExecutor(0, 1,
                60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r,"GATTCentralService callbackThreadPool");
            }
        });

        final BluetoothManager bluetoothManager;
        // Use this check to determine whether BLE is supported on the device. Then you can
        // selectively disable BLE-related features.
        if (!mCtx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return false;
        }

        // Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
        // BluetoothAdapter through BluetoothManager.
        bluetoothManager = (BluetoothManager) mCtx.getSystemService(Context.BLUETOOTH_SERVICE);
        if (null == bluetoothManager) {
            PhoneLog.e(mCtx, TAG, "Cannot get BLUETOOTH_SERVICE");
            return false;
        }

        adapter = bluetoothManager.getAdapter();
        // Checks if Bluetooth is supported on the device.
        if (adapter == null) {
            PhoneLog.e(mCtx, TAG, "Cannot get BT adappter");
            return false;
        }

        if (false == adapter.isEnabled()) {
            if (!adapter.enable()) {
                PhoneLog.e(mCtx, TAG, "Cannot enable BT");
                return false;
            }

            // Gives the adapter time to come up after enable(); there is no wait for the state
            // broadcast.
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
            }
        }

        mCtx.registerReceiver(mBtStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        // Set directly because the receiver registered just above does not report a state that was
        // already on.
        isBTon = true;
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                GATTCentralService.this.mainLoop();
            }
        });

        running = true;
        worker.setName("GATTCentralService worker");
        worker.start();
        return true;
    }


    /**
     * Endpoint events for one device and its lowercase service and characteristic UUIDs.
     * EndPointError from notifyCallbacksOnError runs on the thread that called it; every other
     * call here goes through callbackThreadPool.
     */
    public interface IDataCallback {
        void DataReady(String mac, String ServiceUUID, String CharUUID, byte[] values);

        void EndPointError(String mac, String ServiceUUID, String CharUUID, String err);

        void EndPointConnected(String mac, String ServiceUUID, String CharUUID);

        void EndPointDisconnected(String mac, String ServiceUUID, String CharUUID);
    }

    /**
     * Brackets an async write: onStarted runs before the first chunk and onCompleted after
     * sendData returns or throws, both on the write thread.
     */
    public interface IWriteListener {
        void onStarted();
        void onCompleted();
    }

    /**
     * A true return from deviceFound ends the scan early; scanEnded follows a normal end or a
     * power-off, and scanFailed a platform scan error.
     */
    public interface IScanCallback {
        boolean deviceFound(BluetoothDevice btdev, int rssi);

        void scanEnded();

        void scanFailed();
    }

    /**
     * Lazily creates the instance that callers and every GattCallback share.
     */
    public static GATTCentralService getInstance() {

        if (null == instance) {
            synchronized (GATTCentralService.class) {
                if (null == instance) {
                    instance = new GATTCentralService();
                }
            }
        }

        return instance;
    }

    /**
     * Ends the worker, then tears down every device with clear set. shutdownNow discards tasks not
     * yet started, so EndPointDisconnected calls queued by that teardown may not run.
     */
    public void stop() {
        running = false;
        try {
            if (worker != null) {
                // Waits at most one second; the worker sees running false on its next pass, after
                // a sleep of up to 500 ms.
                worker.join(1000);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (mCtx == null) {
            return;
        }
        try {
            mCtx.unregisterReceiver(mBtStateReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        // iterate over a copy, disconnect() removes entries from the map
        for (String mac : new HashSet<String>(mac2status.keySet())) {
            disconnect(mac, true, true);
        }
        mac2status.clear();

        threadPool.shutdownNow();
        callbackThreadPool.shutdownNow();

        // A scan still running here would otherwise keep the lock taken by ScanDevices, since the
        // worker has already exited.
        if (scanning) {
            scanning = false;
            __lock.release();
        }
    }

    /**
     * Each connection attempt gets its own GattCallback; all of them act on this service's state.
     */
    private BluetoothGattCallback getCallback() {
        return new GattCallback(this);
    }

    /**
     * Every 500 ms, ends a scan that timed out or was asked to stop, then runs one pass of
     * mainLoopLogic if the lock is free. While a scan holds the lock, tryAcquire fails and
     * connection work waits until the scan ends.
     */
    private void mainLoop() {
        while (running){
            try {

                Thread.sleep(500);
                if (false == isBTon)
                {
                    continue;
                }


                if (scanning) {
                    // Example: a scan checked 30400 ms after scanStartTime has timeout 30400 >
                    // 30000 and is ended.
                    long timeout = System.currentTimeMillis() - scanStartTime;
                    if ((_stopscan) || (timeout > SCAN_DURATION_MS)) {
                        PhoneLog.i(mCtx, TAG, "Ending scan");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            if (mLeScanner == null) {
                                mLeScanner = adapter.getBluetoothLeScanner();
                            }

                            if (mLeScanner == null) {
                                PhoneLog.e(mCtx, TAG, "mLeScanner == null!!! STILL AN ERROR - QUIT");
                                scanning = false;
                                continue;
                            }
                            // Flushes batched results to the callback that started the scan before
                            // stopping it with the same callback object.
                            mLeScanner.flushPendingScanResults(mLeScanCallback);
                            mLeScanner.stopScan(mLeScanCallback);
                            scanning = false;
                            scanStartTime = 0;
                            scanName = null;
                            // Releasing the lock lets connection work resume; scanEnded is queued
                            // after that.
                            __lock.release();
                            if (scanCallback != null) {
                                callbackThreadPool.submit(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            scanCallback.scanEnded();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        } else {
                            adapter.stopLeScan(mLeScanCallbackOld);
                            scanning = false;
                            scanStartTime = 0;
                            scanName = null;
                            __lock.release();
                            if (scanCallback != null) {
                                callbackThreadPool.submit(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            scanCallback.scanEnded();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        }
                    }
                }

                // tryAcquire instead of a blocking acquire keeps the loop timing scans while a
                // scan or a caller holds the lock.
                if (__lock.tryAcquire()) {
                    mainLoopLogic();
                    __lock.release();
                }
            } catch (Exception e) {
                e.printStackTrace();
                __lock.release();
            }
        }
    }

    /**
     * One pass of the per-device state machine, run with __lock held. For each device it either
     * starts a connection, starts discovery, tears down a link that is flagged or stuck
     * connecting, or, on a ready link, keeps notify endpoints alive, pausing 500 ms after most
     * actions. Every decision comes from flags and timestamps that GattCallback updates, so
     * nothing here waits for a GATT callback.
     */
    private void mainLoopLogic() throws InterruptedException {

        for (String mac : mac2status.keySet()) {
            final DeviceStatus ds = mac2status.get(mac);
            // getRemoteDevice builds a device object from the address without contacting the
            // device.
            final BluetoothDevice btd = adapter.getRemoteDevice(mac);
            if (null == btd) {
                PhoneLog.e(mCtx, TAG, "Cannot convert MAC to BT device " + mac);
                continue;
            }


            // An idle device waits reconnectTime after its last drop before reconnecting, for
            // example 3000 ms after the second drop in a row.
            if ((false == ds.connected) && (false == ds.connecting) && (false == ds.pendingDisconnected)) {
                if (ds.lastDisconnectedTime > 0) {
                    if (System.currentTimeMillis() - ds.lastDisconnectedTime < ds.reconnectTime) {
                        continue;
                    }
                }

                PhoneLog.i(mCtx, TAG, "Connect " + ds.name + " " + mac);
                ds.connecting = true;
                ds.connectionStartTime = System.currentTimeMillis();

                // A fresh gatt is created only after a teardown that closed the old one; after a
                // plain link drop the kept gatt reconnects through connect().
                if (null == ds.gatt) {
                    if (Build.VERSION.SDK_INT >= 23) {
                        ds.gatt = btd.connectGatt(mCtx, false, getCallback(), BluetoothDevice.TRANSPORT_LE);
                    } else if (Build.VERSION.SDK_INT >= 21) {
                        try {
                            // On API 21 and 22 the four-argument connectGatt that selects the LE
                            // transport is reached by reflection; if that fails, ds.gatt stays
                            // null and the 45 s connection timeout later resets the attempt.
                            Method mConnectGatt = btd.getClass().getMethod("connectGatt", android.content.Context.class, boolean.class, BluetoothGattCallback.class, int.class);
                            if (mConnectGatt != null) {
                                ds.gatt = (BluetoothGatt) mConnectGatt.invoke(btd, mCtx, false, getCallback(), BluetoothDevice.TRANSPORT_LE);
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        ds.gatt = btd.connectGatt(mCtx, false, getCallback());
                    }
                } else {
                    ds.gatt.connect();
                }


                // The pause spaces connection attempts across devices; the result arrives later in
                // onConnectionStateChange.
                Thread.sleep(500);
                continue;
            }

            // 20s with no discovery
            if (((System.currentTimeMillis() - ds.discoveryStartTime) > 20000) && (false == ds.pendingDisconnected) && (true == ds.connected) && (true == ds.connecting) && (ds.gatt != null)) {
                PhoneLog.i(mCtx, TAG, "Discover Services.");
                ds.discoveryStartTime = System.currentTimeMillis();
                ds.gatt.discoverServices();
                Thread.sleep(500);
                continue;
            }

            // Only applies while an MTU request is outstanding, that is requestMTUTime above 0.
            if (ds.requestMTUTime > 0 && System.currentTimeMillis() - ds.requestMTUTime > 2000) {
                PhoneLog.i(mCtx, TAG, "Got no reply for MTU request ... ");
                ds.pendingDisconnected = true;
                ds.requestMTUTime = -1;
            }

            // The teardown keeps registrations and closes the gatt, so a later pass sees an idle
            // device and reconnects with a new gatt. The 2 s grace counts from the latest connect
            // attempt, not from when the flag was set.
            if ((true == ds.pendingDisconnected) && System.currentTimeMillis() - ds.connectionStartTime > 2000 ) {
                PhoneLog.i(mCtx, TAG, "Pending disconnect ... " + ds.name + " " + mac);
                disconnect(mac, false, true);
                Thread.sleep(500);
                continue;
            }

            // A link that has not finished discovery 45 s after the connect attempt started is
            // torn down and retried.
            if ((true == ds.connecting) && (System.currentTimeMillis() - ds.connectionStartTime > 45000)) {
                PhoneLog.e(mCtx, TAG, "Connection _timeoutMs " + ds.name + " " + mac);
                disconnect(mac, false, true);
                continue;
            }

            // Only ready links with no outstanding MTU request reach the notify endpoint handling
            // below.
            if ((ds.requestMTUTime > 0) || (false == ds.connected) || (true == ds.connecting) || (ds.gatt == null)) {
                continue;
            }

            for (final String key : ds.uuid2char.keySet()) {
                // Only notify endpoints that have a callback are kept alive here.
                if ((false == ds.uuid2notificationEnabled.containsKey(key)) || (null == ds.uuid2callback.get(key))) {
                    continue;
                }
                BluetoothGattCharacteristic c = ds.uuid2char.get(key);
                if (null == c) {
                    continue;
                }

                // not notification?
                if (0 == (c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY)) {
                    continue;
                }

                if (ds.uuid2connected.containsKey(key)) {
                    long lastSeenNotAliveTime = ds.uuid2connected.get(key);
                    long timeSinceLastSeen = System.currentTimeMillis() - lastSeenNotAliveTime;
                    // An endpoint needs attention when it was never seen alive (0), has no
                    // timeout, or has been silent for its whole timeout. Example: connectNotify
                    // with 5000 ms stores 7000, so 7 s without a notification counts one retry.
                    if ((lastSeenNotAliveTime == 0) || !ds.uuid2timeout.containsKey(key) || (timeSinceLastSeen >= ds.uuid2timeout.get(key))) {
                        // Retries reset only when the characteristic is resolved again, so the
                        // fourth counted timeout, in a row or not, flags the device for teardown.
                        final long retries = 1 + ds.uuid2retries.get(key);
                        if (retries > 3) {
                            PhoneLog.e(mCtx, TAG, "Out of retry restart ... " + ds.name + " " + mac);
                            ds.pendingDisconnected = true;
                            Thread.sleep(500);
                            continue;
                        }

                        ds.uuid2retries.put(key, retries);
                        // fake that we've connected a little later so we can give a full very to the next connection event
                        ds.uuid2connected.put(key, System.currentTimeMillis());

                        // An endpoint with confirmed notifications only has the retry counted;
                        // re-enabling happens after a drop or a failed descriptor write sets the
                        // state back.
                        if (ds.uuid2notificationEnabled.get(key)) {
                            // this is active connection
                            PhoneLog.i(mCtx, TAG, "Notifications already enabled skipping: "+key);
                        } else {

                            PhoneLog.i(mCtx, TAG, "Enable notifications ... " + ds.name + " " + mac + " " + key);
                            // rc true only means the descriptor write was queued;
                            // EndPointConnected is reported now, before onDescriptorWrite confirms
                            // it.
                            final boolean rc = enableNotification(true, ds.gatt, c);
                            final String mac2 = mac;
                            final IDataCallback callback = ds.uuid2callback.get(key);
                            if (null == callback) {
                                Thread.sleep(500);
                                continue;
                            }

                            if (false == rc) {
                                // Zeroing the alive time makes the next pass try the enable again,
                                // counting another retry.
                                ds.uuid2connected.put(key, 0L);
                                callbackThreadPool.submit(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            callback.EndPointError(mac2, ds.ServiceUUIDfromKey(key), ds.CharUUIDfromKey(key), "notification error");
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            } else {
                                callbackThreadPool.submit(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            callback.EndPointConnected(mac2, ds.ServiceUUIDfromKey(key), ds.CharUUIDfromKey(key));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                            Thread.sleep(500);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reports status to every registered callback, once for each registered characteristic of each
     * service the current gatt offers, with that characteristic's UUIDs whether the callback
     * registered it or not. Calls run on the calling thread, ds.gatt must be set, and a registered
     * service missing from the gatt flags a pending disconnect.
     */
    final void notifyCallbacksOnError(final DeviceStatus ds, final int status) {
        String mac = ds.gatt.getDevice().getAddress();
        for (String ServiceUUID : ds.service2charUUIDS.keySet()) {
            BluetoothGattService s = ds.gatt.getService(UUID.fromString(ServiceUUID));
            if (null == s) {
                PhoneLog.e(mCtx, TAG, "Service not found " + ds.name + " " + ServiceUUID);
                ds.pendingDisconnected = true;
                continue;
            }
            for (String CharUUID : ds.service2charUUIDS.get(ServiceUUID)) {
                for (final IDataCallback callback : ds.uuid2callback.values()) {
                    if (callback == null) {
                        continue;
                    }

                    final String error = "Received status code " + status;
                    callback.EndPointError(mac, ServiceUUID, CharUUID, error);
                }
            }
        }
    }

    /**
     * Splits data into chunks of at most MTU bytes and writes them in order, each headed by
     * data[0] as type byte and a running counter; payload starts at index 2, so data[1] is not
     * sent. Example with MTU 20 and 40 bytes: the 38 payload bytes go out as 18, 18 and 2 bytes in
     * writes of 20, 20 and 4 bytes with counters 0, 1 and 2. False when a chunk uses up its 16
     * attempts or the link drops or is flagged between chunks.
     */
    private boolean sendData(DeviceStatus ds, BluetoothGattCharacteristic c, byte[] data) throws InterruptedException {
        boolean rc = true;
        int iType = data[0];

        int ptr, counter;
        byte[] b;

        ptr = 0;
        counter = 0;
        // Payloads over ten MTUs (over 200 bytes at MTU 20) request high connection priority for
        // the transfer, and balanced priority is requested after it.
        if (data.length > ds.MTU * 10 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ds.gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
        }

        b = new byte[ds.MTU];
        ptr+=2;

        while (ptr < data.length) {
            int copySize = Math.min(ds.MTU - 2, data.length - ptr);

            // The buffer is reallocated only when the chunk size changes, as for a shorter last
            // chunk, so each write sends exactly the header plus the copied bytes.
            if (b.length != copySize + 2) {
                b = new byte[copySize + 2];
            }

            PhoneLog.i(mCtx, TAG, "SetValue MULTIPLE iType=" + data[0] + " ptr=" + ptr + " copySize=" + copySize + " b.length=" + b.length + " data.length=" + data.length + " counter=" + counter);
            System.arraycopy(data, ptr, b, 2, copySize);
            ptr += copySize;
            b[0] = (byte)iType;
            b[1] = (byte)counter;
            // The counter wraps from 254 back to 0, cycling through 255 values.
            counter = (counter + 1) % 255;
            int i = WRITE_RETRY_COUNT;
            for (; i > 0; i--) {
                // stop retrying once the gatt is gone
                if ((null == ds.gatt) || (c.setValue(b) && ds.gatt.writeCharacteristic(c))) {
                    break;
                }
                Thread.sleep(WRITE_SLEEP_MS);
            }

            // i reaching 0 means all 16 attempts were refused; a gatt that disappeared breaks out
            // earlier and is caught by the check below.
            if (i <= 0) {
                PhoneLog.e(mCtx, TAG, "write failed? " + c.getUuid().toString());
                rc = false;
                break;
            }

            if ((false == ds.connected) || (true == ds.pendingDisconnected) || (null == ds.gatt)) {
                rc = false;
                break;
            }

            // Pause before the next chunk is attempted.
            try {
                Thread.sleep(WRITE_SLEEP_MS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (data.length > ds.MTU * 10 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ds.gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
        }

        return rc;
    }

    /**
     * Scan for devices that provide the specific service uuid. Add filter of the device name to match in scanning
     * @param cb Callback for scanning
     * @param targetName match scanResult.getDevice().getName() to add some filtering of which devices to look for
     * @param targetAddr optional device address to filter on
     * @param targetServiceUUID if this field is set to null, the filter will match any service
     * @return true if scan started successfully
     */
    public boolean ScanDevices(IScanCallback cb, String targetName, String targetAddr, final String targetServiceUUID) {

        PhoneLog.i(mCtx, TAG, "ScanDevices started");
        if (!running) {
            PhoneLog.e(mCtx, TAG, "Not running");
            return false;
        }
        if (!isBTon) {
            PhoneLog.e(mCtx, TAG, "BT off skip scan");
            return false;
        }

        if (scanning) {
            PhoneLog.e(mCtx, TAG, "Already scanning int");
            return false;
        }

        // Classic discovery is cancelled before the LE scan starts.
        if (adapter.isDiscovering()) {
            adapter.cancelDiscovery();
            PhoneLog.e(mCtx, TAG, "Already scanning isDiscovering");
        }

        // Held for the whole scan. It is released by the worker when the scan ends, by
        // onScanFailed, by Bluetooth turning off, or below on a start failure; each failure path
        // here clears scanning first.
        __lock.acquireUninterruptibly();
        scanStartTime = System.currentTimeMillis();
        scanCallback = cb;

        // Stored lowercased because the result callbacks compare it with the lowercased device
        // name.
        if (targetName != null) {
            scanName = targetName.toLowerCase();
        } else {
            scanName = null;
        }

        scanning = true;
        _stopscan = false;

        boolean startedScanning = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            createLeScanner();
            ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
            // A single filter is always passed; with neither address nor service set it matches
            // every device.
            ScanFilter.Builder abuilder = new ScanFilter.Builder();
            if (targetAddr != null) {
                abuilder.setDeviceAddress(targetAddr);
            }
            if (targetServiceUUID != null) {
                abuilder.setServiceUuid(ParcelUuid.fromString(targetServiceUUID));
            }
            ScanFilter filter = abuilder.build();
            List<ScanFilter> filters = new ArrayList<ScanFilter>();
            filters.add(filter);

            if (mLeScanner == null) {
                mLeScanner = adapter.getBluetoothLeScanner();
            }

            if (mLeScanner == null) {
                PhoneLog.e(mCtx, TAG, "mLeScanner == null!!! STILL AN ERROR - QUIT");
                scanning = false;
                __lock.release();
                return false;
            }
            try {
                mLeScanner.startScan(filters, settings, mLeScanCallback);
                startedScanning = true;
            } catch (Exception e) {
                scanning = false;
                __lock.release();
                return false;
            }
        }
        else {
            // The pre-Lollipop path can filter by service UUID only; targetAddr plays no part
            // here.
            if (targetServiceUUID != null) {
                startedScanning = adapter.startLeScan(new UUID[]{UUID.fromString(targetServiceUUID)}, this.mLeScanCallbackOld);
            }
            else {
                startedScanning = adapter.startLeScan(mLeScanCallbackOld);
            }
        }
        if (false == startedScanning) {
            scanning = false;
            _stopscan = false;
            __lock.release();
            return false;
        }
        return true;
    }

    /**
     * Only requests the stop; the worker stops the LE scan, releases the lock and queues scanEnded
     * within about 500 ms. Always returns true.
     */
    public boolean StopScanDevices() {
        PhoneLog.e(mCtx, TAG, "StopScanDevices");
        _stopscan = true;
        if (adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }
        return true;
    }

    /**
     * Registers a notify endpoint; timeout is the longest silence the keepalive tolerates before
     * retrying, and 0 or less means no limit.
     */
    public boolean connectNotify(final String mac, final String ServiceUUID, final String CharUUID, final long timeout, final IDataCallback callback) {
        if (!running) {
            return false;
        }

        if (null == callback) {
            PhoneLog.e(mCtx, TAG, "No CB set");
            return false;
        }

        return connect(mac, ServiceUUID, CharUUID, timeout, callback, true, true);
    }

    /**
     * Registers a readable endpoint without keepalive; values arrive through DataReady after
     * readAsync.
     */
    public boolean connectRead(final String mac, final String ServiceUUID, final String CharUUID, final IDataCallback callback) {
        if (!running) {
            return false;
        }

        if (null == callback) {
            PhoneLog.e(mCtx, TAG, "No CB set");
            return false;
        }

        return connect(mac, ServiceUUID, CharUUID, -1, callback, false, false);
    }

    /**
     * Registers an endpoint without a callback, used for writes.
     */
    public boolean connectWrite(String mac, String ServiceUUID, String CharUUID)  {
        return connect(mac, ServiceUUID, CharUUID, -1, null, true, false);
    }

    /**
     * Adds or updates one endpoint's registration under the lock and returns true without waiting
     * for a connection; the worker connects a newly added device on its next pass. On an already
     * connected device the characteristic is resolved at once and a non-notify endpoint with a
     * callback gets EndPointConnected queued; notify endpoints wait for the worker to enable them.
     * requestLargeMTU takes the value of the latest call for the whole device.
     */
    private boolean connect(String mac, String ServiceUUID2, String CharUUID2, long connectionTimeoutMs, IDataCallback cb, boolean requestMTU, boolean notification) {
        PhoneLog.e(mCtx, TAG, "connect mac=" + mac + " serviceUUID=" + ServiceUUID2+ " charUUID=" + CharUUID2);
        if ((CharUUID2 == null) || (ServiceUUID2 == null)) {
            return false;
        }

        final String ServiceUUID = ServiceUUID2.toLowerCase();
        final String CharUUID = CharUUID2.toLowerCase();
        final String mac2 = mac.toUpperCase();

        if (!BluetoothAdapter.checkBluetoothAddress(mac2)) {
            PhoneLog.e(mCtx, TAG, "Invalid MAC address");
            return false;
        }

        __lock.acquireUninterruptibly();

        if (!mac2status.containsKey(mac2)) {
            DeviceStatus ds = new DeviceStatus();
            mac2status.put(mac2, ds);
        }

        final DeviceStatus ds = mac2status.get(mac2);

        final String key = ds.makeKey(ServiceUUID, CharUUID);
        ds.requestLargeMTU = requestMTU;
        // Example: 5000 ms is stored as 7000; the -1 passed by connectRead and connectWrite
        // becomes Long.MAX_VALUE, which never expires.
        ds.uuid2timeout.put(key, connectionTimeoutMs > 0 ? connectionTimeoutMs + 2000 : Long.MAX_VALUE);
        if (notification) {
            // An existing enabled state is kept, so registering a live notify endpoint again does
            // not force a new descriptor write.
            if (!ds.uuid2notificationEnabled.containsKey(key)) {
                ds.uuid2notificationEnabled.put(key, false);
            }
        }

        if (null != cb) {
            // Registering the same key again replaces the earlier callback, which then gets no
            // further events.
            if (true == ds.uuid2callback.containsKey(key)) {
                PhoneLog.e(mCtx, TAG, "Overriding callback for " + key);
            }
            ds.uuid2callback.put(key, cb);
        }

        if (!ds.service2charUUIDS.containsKey(ServiceUUID)) {
            ds.service2charUUIDS.put(ServiceUUID, new HashSet<String>(1));
        }

        ds.service2charUUIDS.get(ServiceUUID).add(CharUUID);
        if (ds.connected) {
            if (ds.gatt != null) {
                BluetoothGattService s = ds.gatt.getService(UUID.fromString(ServiceUUID));
                if (s != null) {
                    BluetoothGattCharacteristic c = s.getCharacteristic(UUID.fromString(CharUUID));
                    if (c != null) {
                        ds.uuid2char.put(key, c);
                        // Zero retries and alive time 0 match what onServicesDiscovered sets, so a
                        // notify endpoint is enabled on the worker's next pass.
                        ds.uuid2retries.put(key, 0L);
                        ds.uuid2connected.put(key, 0L);
                        // clear on disconnect
                        if (null != cb) {
                            if (false == notification) {
                                callbackThreadPool.submit(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            cb.EndPointConnected(mac2, ds.ServiceUUIDfromKey(key), ds.CharUUIDfromKey(key));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        }
                    } else {
                        PhoneLog.e(mCtx, TAG, "Characteristic not found " + ds.name + " " + CharUUID);
                    }
                } else {
                    PhoneLog.e(mCtx, TAG, "Service not found " + ds.name + " " + ServiceUUID);
                }
            }
        }

        __lock.release();
        return true;
    }

    /**
     * Removes one endpoint: turns off its notifications if they are on, queues
     * EndPointDisconnected to its callback and drops its entries; when it was the device's last
     * registered characteristic the whole device is closed and forgotten. Unknown devices or
     * endpoints return before the lock is taken.
     */
    public void disconnect(String mac, final String ServiceUUID2, final String CharUUID2) {
        PhoneLog.i(mCtx, TAG, "disconnect mac: " + mac + " service: " + ServiceUUID2 + " char: " + CharUUID2);
        if (!running) {
            return;
        }

        if ((mac == null) || (ServiceUUID2 == null) || (CharUUID2 == null)) {
            return;
        }

        final String ServiceUUID = ServiceUUID2.toLowerCase();
        final String CharUUID = CharUUID2.toLowerCase();
        final String mac2 = mac.toUpperCase();
        if (!mac2status.containsKey(mac2)) {
            return;
        }

        final DeviceStatus ds = mac2status.get(mac2);
        if (!ds.service2charUUIDS.containsKey(ServiceUUID)) {
            return;
        }

        Set<String> charSet = ds.service2charUUIDS.get(ServiceUUID);
        if (!charSet.contains(CharUUID)) {
            return;
        }

        __lock.acquireUninterruptibly();
        charSet.remove(CharUUID);

        final String key = ds.makeKey(ServiceUUID, CharUUID);
        BluetoothGattCharacteristic c = ds.uuid2char.get(key);
        if (ds.connected && ds.gatt != null && ds.uuid2callback.get(key) != null && c != null && ds.uuid2notificationEnabled.containsKey(key)) {
            if (true == ds.uuid2notificationEnabled.get(key)) {
                enableNotification(false, ds.gatt, c);
                ds.uuid2notificationEnabled.put(key, false);
            }
        }

        // The callback is captured and notified before its entry is removed, so the whole-device
        // teardown below does not report this endpoint a second time.
        final IDataCallback cb = ds.uuid2callback.get(key);
        callbackThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    if (cb != null) {
                        cb.EndPointDisconnected(mac2, ServiceUUID, CharUUID);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        ds.uuid2connected.remove(key);
        ds.uuid2timeout.remove(key);
        ds.uuid2retries.remove(key);
        ds.uuid2callback.remove(key);
        ds.uuid2notificationEnabled.remove(key);

        if (charSet.size() < 1) {
            ds.service2charUUIDS.remove(ServiceUUID);
        }

        if (ds.service2charUUIDS.size() < 1) {
            // The boolean arguments select the private overload; clear set removes the device from
            // mac2status.
            disconnect(mac, true, true);
        }

        PhoneLog.i(mCtx, TAG, "disconnect ENDED mac: " + mac + " service: " + ServiceUUID2 + " char: " + CharUUID2);

        __lock.release();
    }

    /**
     * True only for a ready link: connected, with a gatt, and discovery finished.
     */
    public boolean isConnected(String mac) {
        if (!running) {
            return false;
        }
        if (mac == null) {
            return false;
        }

        final String mac2 = mac.toUpperCase();

        if (!BluetoothAdapter.checkBluetoothAddress(mac2)) {
            PhoneLog.e(mCtx, TAG, "Invalid MAC address");
            return false;
        }

        __lock.acquireUninterruptibly();

        if (!mac2status.containsKey(mac2)) {
            __lock.release();
            return false;
        }

        DeviceStatus ds = mac2status.get(mac2);

        // consider "connecting" as not connected
        boolean connected = (ds.connected && (ds.gatt != null) && (ds.connecting == false));

        __lock.release();
        return connected;
    }

    /**
     * Endpoint check: the link must be ready and the characteristic resolved. An endpoint without
     * a callback counts as connected once that holds; one with a callback must also have shown
     * life within timeoutMS, where 0 or less means any age.
     */
    public boolean isConnected(String mac, String ServiceUUID2, String CharUUID2, long timeoutMS) {
        if (!running) {
            return false;
        }

        if ((mac == null) || (ServiceUUID2 == null) || (CharUUID2 == null)) {
            return false;
        }

        final String ServiceUUID = ServiceUUID2.toLowerCase();
        final String CharUUID = CharUUID2.toLowerCase();
        final String mac2 = mac.toUpperCase();

        if (!BluetoothAdapter.checkBluetoothAddress(mac2)) {
            PhoneLog.e(mCtx, TAG, "Invalid MAC address");
            return false;
        }

        __lock.acquireUninterruptibly();

        if (!mac2status.containsKey(mac2)) {
            __lock.release();
            return false;
        }

        DeviceStatus ds = mac2status.get(mac2);
        String key = ds.makeKey(ServiceUUID, CharUUID);
        // signal never recorded?
        if ((false == ds.uuid2connected.containsKey(key)) || (null == ds.gatt)) {
            __lock.release();
            return false;
        }

        boolean connected = ((true != ds.connecting) && (ds.connected));
        connected = connected && (ds.uuid2char.get(key) != null);

        if (connected) {
            if (ds.uuid2callback.get(key) == null) {
                __lock.release();
                return true;
            }

            // This is 0 until the first descriptor confirmation or notification, so any positive
            // timeoutMS then gives false, since now minus 0 exceeds it.
            long lastSeenAliveTime = ds.uuid2connected.get(key);
            __lock.release();

            if (0 >= timeoutMS)  {
                timeoutMS = Long.MAX_VALUE;
            }

            return (System.currentTimeMillis() - lastSeenAliveTime) < timeoutMS;
        }

        __lock.release();
        return connected;
    }

    /**
     * True whenever the device is registered, whatever the state of its link.
     */
    public boolean isConnectedOrTrying(String mac) {
        if (!running) {
            return false;
        }
        if (mac == null) {
            return false;
        }

        final String mac2 = mac.toUpperCase();

        if (!BluetoothAdapter.checkBluetoothAddress(mac2)) {
            PhoneLog.e(mCtx, TAG, "Invalid MAC address");
            return false;
        }

        __lock.acquireUninterruptibly();

        if (!mac2status.containsKey(mac2)) {
            __lock.release();
            return false;
        }

        __lock.release();
        return true;
    }

    public boolean isScanning() {
        return scanning;
    }

    /**
     * Closes the link and forgets all of the device's registrations. Setting pendingDisconnected
     * before waiting for the lock makes a transfer running in sendData stop after its current
     * chunk, which frees the lock sooner.
     */
    public void disconnect(String mac) {
        PhoneLog.i(mCtx, TAG, "disconnect " + mac);
        if (!running) {
            return;
        }

        if (mac == null) {
            return;
        }

        DeviceStatus ds = mac2status.get(mac);
        if (ds != null) {
            ds.pendingDisconnected = true;
        }
        __lock.acquireUninterruptibly();
        disconnect(mac, true, true);
        __lock.release();
    }

    /**
     * Closes and forgets every device; the key set is copied because each teardown removes its
     * entry.
     */
    public void disconnect() {
        PhoneLog.i(mCtx, TAG, "disconnect All (" + (running ? "Running" : "Not running, ignoring") + ")");
        if (!running) {
            return;
        }

        __lock.acquireUninterruptibly();

        Set<String> keys = new HashSet<String>(mac2status.keySet());

        for (String mac : keys) {
            disconnect(mac, true, true);
        }

        __lock.release();
    }

    /**
     * Tears down one device: turns off enabled notifications, disconnects and waits 500 ms, closes
     * and drops the gatt when close is set, resets link flags and per-connection maps, and queues
     * EndPointDisconnected to every callback. With clear false the registrations stay and the
     * worker reconnects with a new gatt; with clear true the device is removed. The caller holds
     * __lock whenever other threads may touch the device.
     */
    private void disconnect(String mac, boolean clear, boolean close) {
        final String mac2 = mac.toUpperCase();
        PhoneLog.i(mCtx, TAG, "disconnect: mac: " + mac2 + " remove: "+ clear + " close: " + close);
        if (!mac2status.containsKey(mac2)) {
            return;
        }

        final DeviceStatus ds = mac2status.get(mac2);

        for (String key : ds.uuid2char.keySet()) {
            BluetoothGattCharacteristic c = ds.uuid2char.get(key);
            if (ds.connected && ds.gatt != null && ds.uuid2callback.get(key) != null && c != null && ds.uuid2notificationEnabled.containsKey(key)) {
                if (true == ds.uuid2notificationEnabled.get(key)) {
                    enableNotification(false, ds.gatt, c);
                    ds.uuid2notificationEnabled.put(key, false);
                }
            }
        }

        if (ds.connected && ds.gatt != null && close) {
            try {
                ds.gatt.disconnect();
            } catch (Exception e) {
            }
            // allow some time for the disconnection!
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
        }

        if (close) {
            if (ds.gatt != null) {
                try {
                    ds.gatt.close();
                } catch (Exception e) {
                }
                ds.gatt = null;
            }
        }

        ds.connecting = false;
        ds.connected = false;
        ds.pendingDisconnected = false;

        ds.uuid2connected.clear();
        ds.uuid2char.clear();
        ds.uuid2retries.clear();

        // Callbacks are still registered at this point, so each one is notified even when clear
        // removes it below.
        for (final String key : ds.uuid2callback.keySet()) {
            final IDataCallback cb = ds.uuid2callback.get(key);
            callbackThreadPool.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        cb.EndPointDisconnected(mac2, ds.ServiceUUIDfromKey(key), ds.CharUUIDfromKey(key));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        if (clear) {
            ds.uuid2notificationEnabled.clear();
            ds.uuid2timeout.clear();
            ds.uuid2callback.clear();

            mac2status.remove(mac2);
        }
    }

    /**
     * Starts a read of a resolved, readable characteristic on a ready link and returns whether the
     * platform accepted it; the value arrives later in onCharacteristicRead, which hands it to
     * DataReady only when the endpoint has a callback.
     */
    public boolean readAsync(String mac, String ServiceUUID2, String CharUUID2) {
        if (!running) {
            return false;
        }
        if ((mac == null) || (ServiceUUID2 == null) || (CharUUID2 == null)) {
            return false;
        }

        final String ServiceUUID = ServiceUUID2.toLowerCase();
        final String CharUUID = CharUUID2.toLowerCase();
        final String mac2 = mac.toUpperCase();

        __lock.acquireUninterruptibly();

        final DeviceStatus ds = mac2status.get(mac2);

        if ((ds == null) || (false == ds.connected) || (true == ds.connecting) || (null == ds.gatt)) {
            PhoneLog.e(mCtx, TAG, "read No such device or not connected "+ mac2);
            __lock.release();
            return false;
        }

        final String key = ds.makeKey(ServiceUUID, CharUUID);
        final BluetoothGattCharacteristic c = ds.uuid2char.get(key);
        if (null == c) {
            PhoneLog.e(mCtx, TAG, "read: No such characteristic "+ mac2+ " " + key);
            __lock.release();
            return false;
        }

        if (0 == (c.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ)) {
            PhoneLog.e(mCtx, TAG, "read: cannot read char " + mac2 +" "+key);
            __lock.release();
            return false;
        }

        boolean rc = false;
        // Up to nine attempts with WRITE_SLEEP_MS after each refusal; an exception ends the
        // attempts with rc false.
        for (int i=READ_RETRY_COUNT; i>=0; i--) {
            try {
                rc = ds.gatt.readCharacteristic(c);

                if (rc) {
                    break;
                }

                try {
                    Thread.sleep(WRITE_SLEEP_MS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                break;
            }
        }

        if (!rc) {
            PhoneLog.e(mCtx, TAG, "read: error ... " + mac2 + " " + key);
        }

        __lock.release();
        return rc;
    }

    /**
     * Blocking write: returns after every chunk is sent or one chunk fails.
     */
    public boolean write(String mac, String ServiceUUID2, String CharUUID2, byte[] data) {
        return write(mac, ServiceUUID2, CharUUID2, data, false, null);
    }

    /**
     * Queues the write and returns true at once; its outcome is not reported, only its start and
     * completion through the listener.
     */
    public boolean writeAsync(String mac, String ServiceUUID2, String CharUUID2, byte[] data, final IWriteListener listener) {
        return write(mac, ServiceUUID2, CharUUID2, data, true, listener);
    }

    private boolean write(String mac, String ServiceUUID2, String CharUUID2, byte[] data, boolean async, final IWriteListener listener) {

        if (!running) {
            PhoneLog.e(mCtx, TAG, "write: NOT running - skip");
            return false;
        }
        if ((mac == null) || (ServiceUUID2 == null) || (CharUUID2 == null)) {
            PhoneLog.e(mCtx, TAG, "write: bad parmas");
            return false;
        }

        final String ServiceUUID = ServiceUUID2.toLowerCase();
        final String CharUUID = CharUUID2.toLowerCase();
        final String mac2 = mac.toUpperCase();

        // Accepted sizes run from 1 byte to 5 MiB (5,242,880 bytes); sendData reads data[0] as the
        // type byte, so data must not be empty.
        if ((null == data) || (data.length < 1) || (data.length > 1024*1024*5)) {
            PhoneLog.e(mCtx, TAG, "write: bad data?");
            return false;
        }

        final DeviceStatus ds = mac2status.get(mac2);

        if ((ds == null) || (false == ds.connected) || (true == ds.connecting) || (null == ds.gatt)) {
            PhoneLog.e(mCtx, TAG, "write No such device or not connected " + mac2);
            return false;
        }

        __lock.acquireUninterruptibly();

        final String key = ds.makeKey(ServiceUUID, CharUUID);
        final BluetoothGattCharacteristic c = ds.uuid2char.get(key);
        if (null == c) {
            PhoneLog.e(mCtx, TAG, "write: No such characteristic or write permission");
            __lock.release();
            return false;
        }

        // The lock is released before queueing and taken again inside the task, so the caller
        // never waits for the transfer, and the data is copied so the caller may reuse its array.
        // Queued writes run one after another on the single threadPool thread.
        if (async) {
            __lock.release();
            final byte[] data2 = data.clone();
            threadPool.submit(new Runnable() {
                @Override
                public void run() {
                    __lock.acquireUninterruptibly();
                    try {
                        try {
                            if (listener != null) {
                                listener.onStarted();
                            }
                        } catch(Exception e){
                            e.printStackTrace();
                        }
                        sendData(ds, c, data2);
                    } catch(Exception e){
                        e.printStackTrace();
                    } finally {
                        try {
                            if (listener != null) {
                                listener.onCompleted();
                            }
                        } catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                    __lock.release();

                }
            });
            return true;
        }

        boolean rc = false;

        try {
            // An exception, including an interrupt during a pause, leaves rc false.
            rc = sendData(ds, c, data);
        } catch (Exception e) {}

        __lock.release();
        return rc;
    }
}
