package com.zalrafen.standin.glasses;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import com.zalrafen.shared.bt.BleGenericData;
import com.zalrafen.shared.events.fromGlasses.EvsOutMsg;
import com.zalrafen.shared.events.fromGlasses.OutMsgType;
import com.zalrafen.shared.events.toGlasses.EventType;
import com.zalrafen.shared.utils.GZip;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for the glasses (a device, not part of the app): it lets the app's Bluetooth code run
 * under Robolectric by playing the device on Robolectric's Bluetooth shadows.
 * <ul>
 * <li>It is a dual-mode device named "Zalrafen_..." that advertises the set-up service 0x6666 to
 * the phone's LE scans, about once a second.</li>
 * <li>When the phone connects over GATT it offers characteristic 0x1234 (notify, write), reads the
 * set-up message (INITIAL_SETUP, type 30) from the phone's writes and answers initialSetupDone
 * (type 36) in notifications.</li>
 * <li>It shows up in the phone's classic discovery, accepts the phone's RFCOMM socket, reads the
 * app's framed messages and answers them from its own small state (GlassesState).</li>
 * </ul>
 * Everything runs on its own threads; the caller idles the main looper as usual.
 */
public class GlassesStandIn {
    public static final String DEFAULT_ADDRESS = "0A:1B:2C:3D:4E:5F";
    public static final String DEFAULT_NAME = "Zalrafen_StandIn";
    public static final UUID SETUP_SERVICE = UUID.fromString("00006666-0000-1000-8000-00805f9b34fb");
    public static final UUID SETUP_CHARACTERISTIC = UUID.fromString("00001234-0000-1000-8000-00805f9b34fb");
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Its RFCOMM service record.
     */
    public static final UUID RFCOMM_SERVICE = UUID.fromString("a60f35f0-b93a-11de-8a39-08002009c999");
    public static final int LE_PAYLOAD = 18;

    /**
     * One message the phone sent.
     */
    public static class Received {
        public final EventType type;
        public final String json;
        public final byte[] binary;

        Received(EventType type, String json, byte[] binary) {
            this.type = type;
            this.json = json;
            this.binary = binary;
        }
    }

    /**
     * The set-up characteristic; it keeps every value the phone writes, as a real peripheral
     * receives each write.
     */
    static class SetupCharacteristic extends BluetoothGattCharacteristic {
        final BlockingQueue<byte[]> written = new LinkedBlockingQueue<>();

        SetupCharacteristic() {
            super(SETUP_CHARACTERISTIC, PROPERTY_NOTIFY | PROPERTY_WRITE, PERMISSION_WRITE | PERMISSION_READ);
        }

        @Override
        public boolean setValue(byte[] value) {
            written.add(value.clone());
            return super.setValue(value);
        }

        void notifyValue(byte[] value) {
            super.setValue(value);
        }
    }

    public final Context context;
    public final BluetoothAdapter adapter;
    public final BluetoothDevice device;
    public final GlassesState state;
    public final GlassesHotspot hotspot = new GlassesHotspot(this);
    public final List<Received> received = new CopyOnWriteArrayList<>();

    volatile boolean running = true;
    Thread loop;
    long lastAdvertisement;
    boolean discoveryAnswered;
    final Set<BluetoothGatt> knownGatts = Collections.newSetFromMap(new IdentityHashMap<BluetoothGatt, Boolean>());
    BluetoothGatt setupGatt;
    SetupCharacteristic setupCharacteristic;
    BleGenericData<EventType> setupMessage;
    Session session;

    /**
     * Turns the phone's Bluetooth on (with LE) and switches the glasses on next to it.
     */
    public static GlassesStandIn attach(Context context) {
        return attach(context, DEFAULT_ADDRESS, DEFAULT_NAME);
    }

    public static GlassesStandIn attach(Context context, String address, String name) {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        shadowOf(adapter).setEnabled(true);
        GlassesStandIn glasses = new GlassesStandIn(context.getApplicationContext(), adapter, address, name);
        glasses.loop = new Thread(glasses::run, "glasses stand-in");
        glasses.loop.setDaemon(true);
        glasses.loop.start();
        return glasses;
    }

    GlassesStandIn(Context context, BluetoothAdapter adapter, String address, String name) {
        this.context = context;
        this.adapter = adapter;
        this.device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_DUAL);
        this.state = new GlassesState(this, name);
    }

    /**
     * Switches the glasses off: the link drops and nothing is answered any more.
     */
    public void detach() {
        running = false;
        hotspot.stop();
        dropLink();
        try {
            loop.join(2000);
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * The glasses go out of range: the RFCOMM link breaks; they accept the phone's next
     * connection.
     */
    public synchronized void dropLink() {
        if (session != null) {
            // the phone's next socket is a new one
            ShadowBluetoothDevice.reset();
            session.close();
            session = null;
        }
    }

    public synchronized boolean isLinked() {
        return session != null;
    }

    /**
     * Waits for a message of the given type from the phone and returns the first one received.
     */
    public Received await(EventType type, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            for (Received r : received) {
                if (r.type == type) {
                    return r;
                }
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /**
     * Sends a message to the phone over the RFCOMM link; false when there is no link.
     */
    public synchronized boolean send(OutMsgType type, String json, byte[] binary) {
        if (session == null) {
            return false;
        }
        session.outbox.add(frame(type, json == null ? null : json.getBytes(), binary, 1024));
        return true;
    }

    /* ============================== device loop ============================== */

    void run() {
        while (running) {
            try {
                advertise();
                acceptGattConnections();
                readSetupWrites();
                answerDiscovery();
                serveRfcomm();
                hotspot.watchPhoneWifi();
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Advertisement: flags, the 16-bit service 0x6666 and the complete name.
     */
    ScanRecord advertisement() {
        byte[] name = device.getName().getBytes();
        byte[] data = new byte[3 + 4 + 2 + name.length];
        data[0] = 2;
        data[1] = 0x01;
        data[2] = 0x06;
        data[3] = 3;
        data[4] = 0x03;
        data[5] = 0x66;
        data[6] = 0x66;
        data[7] = (byte) (name.length + 1);
        data[8] = 0x09;
        System.arraycopy(name, 0, data, 9, name.length);
        return ScanRecord.parseFromBytes(data);
    }

    void advertise() {
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null || System.currentTimeMillis() - lastAdvertisement < 1000) {
            return;
        }
        lastAdvertisement = System.currentTimeMillis();
        ScanResult result = new ScanResult(device, advertisement(), -55, SystemClock.elapsedRealtimeNanos());
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(shadowOf(scanner).getActiveScans())) {
            boolean matches = scan.scanFilters().isEmpty();
            for (ScanFilter filter : scan.scanFilters()) {
                matches |= filter.matches(result);
            }
            if (matches && scan.scanCallback() != null) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    /**
     * A new GATT connection from the phone gets the set-up service and is reported connected.
     */
    void acceptGattConnections() {
        for (BluetoothGatt gatt : new ArrayList<>(shadowOf(device).getBluetoothGatts())) {
            ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
            if (knownGatts.contains(gatt) || shadowGatt.isClosed() || shadowGatt.getGattCallback() == null) {
                continue;
            }
            knownGatts.add(gatt);
            SetupCharacteristic characteristic = new SetupCharacteristic();
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            BluetoothGattService service = new BluetoothGattService(SETUP_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(characteristic);
            shadowGatt.addDiscoverableService(service);
            shadowGatt.allowCharacteristicNotification(characteristic);
            setupGatt = gatt;
            setupCharacteristic = characteristic;
            setupMessage = null;
            shadowGatt.getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        }
    }

    /**
     * Reassembles the phone's set-up writes ([type, counter, payload]) into one message.
     */
    void readSetupWrites() {
        if (setupCharacteristic == null) {
            return;
        }
        byte[] packet;
        while ((packet = setupCharacteristic.written.poll()) != null) {
            if (setupMessage == null || !setupMessage.append(packet)) {
                setupMessage = new BleGenericData<>(EventType.values(), true);
                if (!setupMessage.appendFirst(packet)) {
                    setupMessage = null;
                    continue;
                }
            }
            if (setupMessage.isCompleted()) {
                BleGenericData<EventType> message = setupMessage;
                setupMessage = null;
                received.add(new Received(message.Type, new String(message.getJsonData()), null));
                String reply = state.answerSetup(message.Type, new String(message.getJsonData()));
                if (reply != null) {
                    notifySetup(OutMsgType.initialSetupDone, reply);
                }
            }
        }
    }

    /**
     * Sends a message in notifications of at most 20 bytes: [type, counter, up to 18 bytes], the
     * frame without its first two bytes.
     */
    void notifySetup(OutMsgType type, String json) {
        byte[] frame = frame(type, json.getBytes(), null, 0x80);
        BluetoothGattCallback callback = shadowOf(setupGatt).getGattCallback();
        int counter = 0;
        for (int ptr = 2; ptr < frame.length; ptr += LE_PAYLOAD) {
            int n = Math.min(LE_PAYLOAD, frame.length - ptr);
            byte[] packet = new byte[n + 2];
            packet[0] = frame[0];
            packet[1] = (byte) counter;
            System.arraycopy(frame, ptr, packet, 2, n);
            counter = (counter + 1) % 255;
            setupCharacteristic.notifyValue(packet);
            callback.onCharacteristicChanged(setupGatt, setupCharacteristic);
        }
    }

    /**
     * Shows up once in each classic discovery the phone runs.
     */
    void answerDiscovery() {
        if (!adapter.isDiscovering()) {
            discoveryAnswered = false;
            return;
        }
        if (!discoveryAnswered) {
            discoveryAnswered = true;
            Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
            found.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
            found.putExtra(BluetoothDevice.EXTRA_NAME, device.getName());
            context.sendBroadcast(found);
        }
    }

    /**
     * Accepts the phone's RFCOMM socket once it is connected (not while the phone is on the
     * glasses' hotspot); a socket the phone closed ends the session.
     */
    synchronized void serveRfcomm() throws IOException {
        if (session != null && !session.socket.isConnected()) {
            session.close();
            session = null;
            ShadowBluetoothDevice.reset();
        }
        if (session != null || hotspot.heldSocket != null) {
            return;
        }
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(RFCOMM_SERVICE);
        if (socket.isConnected()) {
            if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                // a secure RFCOMM connection bonds the devices
                shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
                Intent bonded = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
                bonded.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
                bonded.putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED);
                context.sendBroadcast(bonded);
            }
            session = new Session(socket);
            state.linked();
        }
    }

    static byte[] frame(OutMsgType type, byte[] json, byte[] binary, int maxUncompressed) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        EvsOutMsg.writeOutMessage(out, (byte) type.ordinal(), json, binary, maxUncompressed, true);
        return out.toByteArray();
    }

    /**
     * One RFCOMM connection: a reader of the phone's frames and a single writer thread (the
     * phone's side of a pipe fails once the thread that last wrote to it has ended).
     */
    class Session {
        final BluetoothSocket socket;
        final PipedInputStream fromPhone;
        final PipedOutputStream toPhone;
        final BlockingQueue<byte[]> outbox = new LinkedBlockingQueue<>();
        final Thread reader;
        final Thread writer;
        volatile boolean open = true;

        Session(BluetoothSocket socket) {
            this.socket = socket;
            fromPhone = shadowOf(socket).getOutputStreamSink();
            toPhone = shadowOf(socket).getInputStreamFeeder();
            reader = new Thread(this::readLoop, "glasses stand-in reader");
            writer = new Thread(this::writeLoop, "glasses stand-in writer");
            reader.setDaemon(true);
            writer.setDaemon(true);
            reader.start();
            writer.start();
        }

        void readLoop() {
            DataInputStream in = new DataInputStream(fromPhone);
            try {
                while (open) {
                    int type = in.readUnsignedByte();
                    in.readUnsignedByte();
                    if (in.readUnsignedShort() != 0xDEAD) {
                        throw new IOException("bad magic");
                    }
                    boolean compressed = in.readByte() != 0;
                    byte[] json = new byte[in.readInt()];
                    byte[] binary = new byte[in.readInt()];
                    in.readFully(json);
                    in.readFully(binary);
                    if (compressed) {
                        json = json.length > 0 ? GZip.decompress(json) : json;
                        binary = binary.length > 0 ? GZip.decompress(binary) : binary;
                    }
                    if (type >= EventType.values().length) {
                        continue;
                    }
                    EventType eventType = EventType.values()[type];
                    String text = new String(json);
                    byte[] bin = binary.length > 0 ? binary : null;
                    received.add(new Received(eventType, text, bin));
                    state.answer(eventType, text, bin);
                }
            } catch (IOException e) {
                // link closed
            }
        }

        void writeLoop() {
            try {
                while (open) {
                    byte[] frame = outbox.take();
                    toPhone.write(frame);
                    toPhone.flush();
                }
            } catch (InterruptedException | IOException e) {
                // link closed
            }
        }

        void close() {
            open = false;
            writer.interrupt();
            try {
                toPhone.close();
                fromPhone.close();
            } catch (IOException ignored) {
            }
        }
    }
}
