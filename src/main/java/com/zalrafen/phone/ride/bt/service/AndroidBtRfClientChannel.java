/*
 * Manages one Bluetooth RFCOMM client connection to a single remote device and reports its state
 * to a listener. connect() cancels discovery, opens a socket on the service UUID, and, while
 * fallback is allowed, retries on channel 1 through reflection. Once the socket is connected it
 * starts a SocketChannel that reads from it and calls back into this object when the link drops.
 * Writes go through that same SocketChannel on one background thread shared by every instance.
 * disconnect() closes the socket, drops the reader and turns fallback off for later connects.
 */
package com.zalrafen.phone.ride.bt.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.zalrafen.phone.ride.managers.PhoneLog;
import com.zalrafen.phone.ride.utils.Callback;
import com.zalrafen.shared.bt.IMessageReceived;
import com.zalrafen.shared.bt.SocketChannel;
import com.zalrafen.shared.events.fromGlasses.OutMsgType;
import com.zalrafen.shared.events.toGlasses.EventType;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.UUID;

public abstract class AndroidBtRfClientChannel implements IMessageReceived, SocketChannel.IConnectionLostListener {

    // our UUID for the bt connection service record
    public static final UUID OUR_UUID = UUID.fromString("a60f35f0-b93a-11de-8a39-08002009c999");
    public static final String TAG = "EVS";
    /**
     * Static, so all channels share one writer thread, and their writes run one at a time in the
     * order they were posted.
     */
    public static Handler writeHandler;

    static {
        // Runs once when the class loads; nothing shown ever quits this thread.
        HandlerThread handlerThread = new HandlerThread("BtClientThread");
        handlerThread.start();
        writeHandler = new Handler(handlerThread.getLooper());
    }

    public final BluetoothDevice mDevice;
    public BluetoothAdapter mAdapter;
    public Context context;
    public BluetoothSocket mmSocket;
    public eConnectionStatus mStatus;
    /**
     * Non-null only after a connect that started a reader and before disconnect; write() and
     * disconnect() treat null as "no live channel".
     */
    public SocketChannel mReadingThread;

    public interface IChannelStatusListener {
        void reportChannelStatus(AndroidBtRfClientChannel channel,
                                 eConnectionStatus status,
                                 String errcode,
                                 String errMsg,
                                 BluetoothDevice device);
    }

    public IChannelStatusListener mSl;

    public AndroidBtRfClientChannel(Context context,
                                    BluetoothAdapter a,
                                    BluetoothDevice device,
                                    IChannelStatusListener sl) {
        this.context = context;
        mAdapter = a;
        mDevice = device;
        mSl = sl;
        mReadingThread = null;

        // mStatus starts as null, so this first call always passes the equality check and sets
        // Disconnected.
        handleConnectionState(eConnectionStatus.Disconnected);
    }

    @Override
    public void clientDisconnected() {
        // disconnect() runs first, so the status reported below is already Disconnected whenever a
        // reader existed.
        disconnect();
        reportChannelStatus(getConnectionStatus(), "error", "connection lost", mDevice);
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    public eConnectionStatus getConnectionStatus() {
        return mStatus;
    }

    /**
     * Cleared by disconnect() and never set back in the code shown, so after one disconnect the
     * reflective fallback is skipped.
     */
    public boolean allowConnectionFallback = true;

    public void connect() {
        PhoneLog.i(context, "Communication", "Channel Connecting to device " + mDevice.getName());


        handleConnectionState(eConnectionStatus.Connecting);
        // Listener exceptions are swallowed only for this early report; the later reports can
        // throw out of connect().
        try {
            reportChannelStatus(getConnectionStatus(), "OK", "Connecting...", mDevice);
        } catch (Exception ignored) {
        }

        // Always cancel discovery because it will slow down the connection
        if (mAdapter.isDiscovering()) {
            mAdapter.cancelDiscovery();
        }

        try {
            // connect to the BluetoothSocket
            // will block until there's either a failure, or a success
            if (mmSocket != null && mmSocket.isConnected()) {
                PhoneLog.w(context, "Communication", "BluetoothClientChannel: already connected!!");
            } else {
                PhoneLog.i(context, "Communication", "BluetoothClientChannel: creating socket");
                mmSocket = mDevice.createRfcommSocketToServiceRecord(AndroidBtRfClientChannel.OUR_UUID);
                PhoneLog.i(context, "Communication", "BluetoothClientChannel: trying to connect");
                // Blocks the calling thread until the connection succeeds or throws.
                mmSocket.connect();
                PhoneLog.i(context, "Communication", "BluetoothClientChannel: connected");
            }
        } catch (IOException connectException) {
            PhoneLog.e(context, "Communication",
                    "BluetoothClientChannel: Unable to connect [" + connectException.getMessage() + "]");
            // Fall back to the hidden createRfcommSocket method on channel 1
            try {
                if (allowConnectionFallback) {
                    // Looks up the non-public createRfcommSocket(int) method and calls it with
                    // channel 1, skipping the service-record lookup by UUID.
                    Method method = mDevice
                            .getClass()
                            .getMethod("createRfcommSocket", Integer.TYPE);
                    mmSocket = (BluetoothSocket) method.invoke(mDevice, Integer.valueOf(1));
                    mmSocket.connect();
                }
            } catch (Exception fallbackException) {
                PhoneLog.e(context, "Communication", "BluetoothClientChannel: fallback failed (" + fallbackException.getMessage() + ")");
            }
        }

        // The outcome depends on the socket's state, not on which path threw, so a connection made
        // by the fallback also ends up here.
        if (mmSocket != null && mmSocket.isConnected()) {
            PhoneLog.i(context, "Communication", "CONNECTED!!!!");
            handleConnectionState(eConnectionStatus.Connected);

            // create socket channel
            if (mReadingThread == null) {
                mReadingThread = new SocketChannel<OutMsgType>(mmSocket, OutMsgType.values(), true, this, this);
                mReadingThread.start();
            }

            eConnectionStatus status = getConnectionStatus();
            reportChannelStatus(status, "OK", status.name(), mDevice);
        } else {
            // Unable to connect
            handleConnectionState(eConnectionStatus.Disconnected);
            reportChannelStatus(getConnectionStatus(), "error", "Unable to connect", mDevice);
            disconnect();
        }
    }

    public void disconnect() {
        // Without a reader this returns at once, so the socket is not closed and the fallback flag
        // stays as it was.
        if (mReadingThread == null) return;

        if (mmSocket != null && mmSocket.isConnected()) {
            try {
                mmSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        allowConnectionFallback = false;
        PhoneLog.i(context, "Communication", "btClient disconnect");
        if (mReadingThread != null) {
            mReadingThread.close();
            mReadingThread = null;
        }


        handleConnectionState(eConnectionStatus.Disconnected);
    }

    /**
     * Does nothing when the state is unchanged; every case is empty, so the only effect is the
     * assignment.
     */
    public void handleConnectionState(eConnectionStatus state) {
        if (mStatus == state) {
            return;
        }
        mStatus = state;
        switch (mStatus) {
            case Connected: {
            }
            break;
            case Connecting: {
            }
            break;
            case Disconnected: {
            }
            break;
        }
    }

    /**
     * With no listener, reports are dropped.
     */
    public void reportChannelStatus(eConnectionStatus status, String errCode,
                                    String msg, BluetoothDevice device) {
        if (mSl != null)
            mSl.reportChannelStatus(this, status, errCode, msg, device);
    }

    public enum eConnectionStatus {
        Connecting,
        Connected,
        Disconnected
    }

    /**
     * Returns at once; the callback runs later on the shared writer thread, and the type is sent
     * as its ordinal cast to a byte.
     */
    public void write(final EventType msgType, final byte[] header, final byte[] data, final Callback<Void> callback) {
        writeHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // If the channel is gone by the time the task runs, the task returns without
                    // calling the callback.
                    if (mReadingThread == null) {
                        return;
                    }

                    // A false result leads to onError with code -1, while any exception tears down
                    // the whole channel below.
                    boolean ok = mReadingThread.write((byte) msgType.ordinal(), header, data);
                    if (ok && callback != null)
                        callback.onSuccess(null);
                    else if (callback != null)
                        callback.onError(-1, new RuntimeException("Failed to write data"));
                } catch (Exception e) {
                    // Closes the channel before reporting, so the listener sees the status after
                    // disconnect.
                    disconnect();
                    PhoneLog.e(context, "Communication", "btClient Exception in flushByesOnStream", e);
                    reportChannelStatus(getConnectionStatus(), "error", "connection lost", mDevice);
                    if (callback != null) callback.onError(-1, e);
                }
            }
        });
    }
}
