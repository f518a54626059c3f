/*
 * Decodes a reply envelope for one message type into an object of class clz and reports it to
 * subclasses on the main thread. Parsing happens on one static background thread that all
 * instances share, so replies are decoded in arrival order, away from both the bus thread and the
 * main thread. An OK envelope has its content parsed as clz and passed to dataReceived. Otherwise
 * the envelope's message goes to errorReceived.
 */
package com.zalrafen.phone.ride.bt.service.bluetoothevents;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.zalrafen.shared.data.userdata.EvsGeneralServerResponse;
import com.zalrafen.shared.events.fromGlasses.EvsOutMsg;
import com.zalrafen.shared.events.fromGlasses.OutMsgType;
import com.zalrafen.shared.utils.SimpleGSON;

public abstract class GenericBluetoothDataAdapter<T> extends BluetoothDataAdapter<EvsGeneralServerResponse> {

    public static final SimpleGSON gson = new SimpleGSON();
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Created in the static initializer, so every subclass shares the one BluetoothAdapterThread.
     */
    public static final Handler backgroundHandler;
    static {
        HandlerThread handlerThread = new HandlerThread("BluetoothAdapterThread");
        handlerThread.start();
        backgroundHandler = new Handler(handlerThread.getLooper());
    }
    public final Class<T> clz;


    public GenericBluetoothDataAdapter(OutMsgType messageType, Class<T> clz) {
        super(messageType);
        this.clz = clz;
    }

    @Override
    public void onDataReceived(OutMsgType messageType, final byte[] contentJson, byte[] contentBytes) {
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                // The JSON is decoded with the platform default charset; the glasses answer in the
                // {"res","dta","msg"} envelope.
                try {
                    final EvsOutMsg.EvsEventResult evsGeneralServerResponse = gson.fromJson(new String(contentJson), EvsOutMsg.EvsEventResult.class);

                    if (evsGeneralServerResponse.isResultOK()) {
                        // The content is turned back into JSON text because fromJson takes a
                        // string together with the target class.
                        final T data = gson.fromJson(evsGeneralServerResponse.content.toString(), clz);

                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                dataReceived(data);
                            }
                        });
                    } else {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                errorReceived(evsGeneralServerResponse.message);
                            }
                        });
                    }
                } catch (final RuntimeException e) {
                    // A RuntimeException from either parse, including one caused by a null
                    // content, is reported through errorReceived with the exception's message,
                    // which may be null.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            errorReceived(e.getMessage());
                        }
                    });
                }
            }
        });
    }


    public abstract void dataReceived(T data);
    public abstract void errorReceived(String message);
}
