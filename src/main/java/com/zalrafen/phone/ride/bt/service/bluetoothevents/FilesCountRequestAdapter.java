/*
 * Turns a files-count reply from the glasses into a FileCountListener call on the main thread. The
 * adapter holds no message type of its own, so the type it receives is chosen when it is added to
 * the event bus.
 */
package com.zalrafen.phone.ride.bt.service.bluetoothevents;

import android.os.Handler;
import android.os.Looper;

import com.zalrafen.phone.ride.bt.service.BluetoothEventBus;
import com.zalrafen.shared.events.fromGlasses.EvsOutMsg;
import com.zalrafen.shared.events.fromGlasses.FilesCountState;
import com.zalrafen.shared.events.fromGlasses.OutMsgType;

public class FilesCountRequestAdapter implements BluetoothEventBus.BluetoothDataListener {

    public FileCountListener listener;
    public Handler handler;

    public interface FileCountListener {
        void onFilesCount(FilesCountState stats);
        void onFilesCountFailed();
    }

    public FilesCountRequestAdapter(FileCountListener fileCountListener) {
        handler = new Handler(Looper.getMainLooper());

        listener = fileCountListener;
    }

    @Override
    public void onDataReceived(OutMsgType messageType, byte[] contentJson, byte[] contentBytes) {
        // An OK result is parsed into FilesCountState on the delivering thread, and then
        // onFilesCount is posted. Any other result posts onFilesCountFailed, and no error detail
        // is passed on.
        if (EvsOutMsg.isResultOk(contentJson)) {

            final FilesCountState fileStats = EvsOutMsg.extractContentObject(contentJson, FilesCountState.class);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onFilesCount(fileStats);
                }
            });
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onFilesCountFailed();
                }
            });
        }
    }
}
