/*
 * Runs as a thread that reads framed messages from either a TCP Socket or a BluetoothSocket and
 * sends frames through EvsOutMsg. Each incoming frame is a type byte, a zero byte, the magic
 * 0xDEAD in the byte order isSwapped selects, a compression flag, JSON and binary lengths, then
 * the JSON and binary bytes. run loops until an exception, including end of stream or a socket
 * closed by close(), and then closes the channel and calls clientDisconnected. write shares the
 * cached output stream and reports failures through the same listener.
 */
package com.zalrafen.shared.bt;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.zalrafen.shared.events.fromGlasses.EvsOutMsg;
import com.zalrafen.shared.utils.DataUtils;
import com.zalrafen.shared.utils.GZip;
import com.zalrafen.utilities.Bug;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class SocketChannel<T extends Enum<T>> extends Thread{
    public static final String TAG = "SocketChannel";

    /**
     * Message types indexed by the type byte at the start of each frame.
     */
    public T[] msgEnum;

    public Socket mSocket;

    public BluetoothSocket mBluetoothSocket;
    public IConnectionLostListener mLostListener;
    public IMessageReceived<T> mMessageListener;
    public OutputStream outputStream;
    public boolean isRunning = true;
    /**
     * Picks the byte order of the magic and both length fields, and is passed along to the writer.
     */
    public boolean isSwapped = true; // mobile swap


    /**
     * Only a Socket or a BluetoothSocket is kept; any other object leaves both fields null, so
     * isConnected reports false.
     */
    public SocketChannel(Object socket, T[] vals, boolean _swap, IConnectionLostListener lostListener, IMessageReceived<T> messageListener) {
        msgEnum = vals;
        isSwapped = _swap;

        super.setName("SocketChannel thread");
        if (socket instanceof Socket) {
            this.mSocket = (Socket) socket;
        } else if (socket instanceof BluetoothSocket) {
            this.mBluetoothSocket = (BluetoothSocket) socket;
        }
        this.mLostListener = lostListener;
        this.mMessageListener = messageListener;
    }


    /**
     * Clearing isRunning stops the loop, and closing the socket makes a read blocked in run throw,
     * so run's catch then calls close again and notifies clientDisconnected.
     */
    public void close() {
        Log.d(TAG, "close");
        isRunning = false;
        try {
            if (mSocket != null) {
                mSocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            if (mBluetoothSocket != null) {
                mBluetoothSocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        outputStream = null;
        mSocket = null;
        mBluetoothSocket = null;
    }

    /**
     * The stream is fetched once and cached; on IOException the field stays null and null is
     * returned.
     */
    public OutputStream getOutputStream() {
        if (outputStream == null) {
            try {
                if (mSocket != null) {
                    outputStream = mSocket.getOutputStream();
                } else {
                    outputStream = mBluetoothSocket.getOutputStream();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return outputStream;
    }

    /**
     * Returns the socket address text for TCP, or the remote device's Bluetooth address.
     */
    public String getRemoteAddress() {
        if (mSocket != null) {
            return mSocket.getRemoteSocketAddress().toString();
        }
        return mBluetoothSocket.getRemoteDevice().getAddress();
    }

    public boolean isConnected() {
        return isRunning && (mSocket != null || mBluetoothSocket != null);
    }

    /**
     * Scratch buffer shared by run and readExpect; it holds at most one 4-byte field at a time.
     */
    public byte [] buffer = new byte[5];

    /**
     * Reads exactly one byte and fails on end of stream or any value other than expected, which
     * aborts the connection in run.
     */
    private void readExpect(InputStream is, byte expected) throws Exception{
        if (1 != is.read(buffer,0,1))
            throw new Exception("Unexpected read size");
        if (buffer[0] != expected)
            throw new Exception("Bad expected " + buffer[0] + "!=" + expected);
    }

    /**
     * Reads up to len bytes into b from offset 0, looping over short reads; returns the count read.
     */
    private int readFully(InputStream is, byte[] b, int len) throws IOException {
        int off = 0;
        while (off < len) {
            int n = is.read(b, off, len - off);
            // A negative count means end of stream; the short total is returned and the caller
            // raises its own error.
            if (n < 0)
                break;
            off += n;
        }
        return off;
    }

    @Override
    public void run() {
        Log.d(TAG, "reading  thread was started");
        isRunning = true;
        try {
            InputStream cfgInputStream;
            if (mSocket != null) {
                cfgInputStream = mSocket.getInputStream();
            } else {
                cfgInputStream = mBluetoothSocket.getInputStream();
            }
            while (isRunning) {
                // Blocks until the next frame's type byte arrives; end of stream returns -1 and
                // leaves the loop through the catch below.
                if (1 != cfgInputStream.read(buffer, 0, 1))
                    throw new Exception("Unexpected read size");

                boolean sendMessage=true;

                T iType = msgEnum[0];
                int iTypeInt = buffer[0];
                // An out-of-range type, such as a byte of 0x80 read as -128, does not stop
                // reading: the rest of the frame is still consumed so the stream stays aligned,
                // but no listener call is made.
                if ((iTypeInt >= msgEnum.length) || (iTypeInt < 0))
                {
                    sendMessage=false;
                    Bug.Log("Bad msgIntType " + iTypeInt);
                } else {
                    iType = msgEnum[iTypeInt];
                }

                    // header magic 0xDEAD, byte order depends on isSwapped
                    readExpect(cfgInputStream, (byte)0);
                    // With isSwapped the magic arrives as 0xDE then 0xAD, otherwise as 0xAD then
                    // 0xDE.
                    readExpect(cfgInputStream, (byte)(isSwapped ? 0xDE : 0xAD));
                    readExpect(cfgInputStream, (byte)(isSwapped ? 0xAD : 0xDE));

                    if (1 != cfgInputStream.read(buffer, 0, 1))
                        throw new Exception("Unexpected read size");
                    // Any nonzero byte means compressed, and the flag applies to both parts.
                    boolean compressed = buffer[0] != 0x00;

                    if (4 != readFully(cfgInputStream, buffer, 4))
                        throw new Exception("Unexpected read size");
                    int jsonDataSize = (int)(isSwapped ? DataUtils.readUInt32Swapped(buffer, 0) : DataUtils.readUInt32(buffer, 0));

                    // 16777216 is 16 MiB; a length whose int value is negative is rejected too.
                    if ((jsonDataSize < 0) || (jsonDataSize > 16777216))
                        throw new Exception("Unexpected jsonDataSize=" + jsonDataSize);

                    if (4 != readFully(cfgInputStream, buffer, 4))
                        throw new Exception("Unexpected json part size");
                    int binaryLength = (int)(isSwapped ? DataUtils.readUInt32Swapped(buffer, 0) : DataUtils.readUInt32(buffer, 0));
                    if ((binaryLength < 0) || (binaryLength > 16777216))
                        throw new Exception("Unexpected binaryLength=" + binaryLength);

                    // The JSON array is always delivered, possibly empty, unlike the binary part,
                    // which is null when its length is 0.
                    byte[] json = new byte[jsonDataSize];
                    int offsetJson = 0;
                    int readJson = 0;
                    // read may return fewer bytes than asked, so loop until the whole part is in;
                    // end of stream aborts the connection.
                    while (offsetJson < jsonDataSize)
                    {
                        readJson = cfgInputStream.read(json, offsetJson, Math.min(json.length, jsonDataSize-offsetJson));
                        if (readJson < 0)
                            throw new Exception("Unexpected end of json part");  // connection is closed
                        offsetJson += readJson;
                    }

                    if (compressed)
                        json = GZip.decompress(json);

                    if (binaryLength > 0) {
                        byte[] binary = new byte[binaryLength];
                        int offsetTotal = 0;
                        long totalLength = binary.length;
                        // Progress is reported once with 0 read, after each chunk, and once more
                        // after the loop, with totals counting bytes on the wire before
                        // decompression.
                        if (sendMessage) mMessageListener.onMessageReading(iType, totalLength, offsetTotal);
                        while (offsetTotal < binary.length) {
                            int read = cfgInputStream.read(binary, offsetTotal, Math.min(binary.length, binaryLength - offsetTotal));
                            if (read < 0)
                                throw new Exception("Unexpected end of binary part"); // connection is closed
                            offsetTotal += read;
                            if (sendMessage) mMessageListener.onMessageReading(iType, totalLength, offsetTotal);
                        }

                        if (sendMessage) {
                            mMessageListener.onMessageReading(iType, totalLength, offsetTotal);
                            if (compressed)
                                binary = GZip.decompress(binary);
                            mMessageListener.onMessageReceived(iType, json, binary);
                        }
                    } else {
                        if (sendMessage) mMessageListener.onMessageReceived(iType, json, null);
                    }

            }
        } catch (Exception e) {
            // Any failure, from a bad header to a closed socket, ends the thread; the listener is
            // called on this thread after the sockets are closed.
            Log.d(TAG, "************* " + e.getMessage());
            close();
            mLostListener.clientDisconnected();
        }
    }

    public boolean write(byte iType, byte[] json, byte[] binary) {
        // Returns false without sending when the channel is closed; after a failed send it closes
        // the channel, notifies the listener, and also returns false.
        if ((mSocket != null || mBluetoothSocket != null) && isRunning) {
            try {
                OutputStream out = getOutputStream();
                // Passes isSwapped so the frame uses the same byte order this channel reads; flush
                // pushes out any buffered bytes before returning.
                EvsOutMsg.writeOutMessage(out, iType, json, binary, 1024, isSwapped);
                out.flush();
                return true;
            } catch (Exception e) {
                Log.d(TAG, "******************* write exception " + e.getMessage());
                close();
                mLostListener.clientDisconnected();
            }
        }
        return false;
    }





    /**
     * Called after close() once a read or write on the channel fails.
     */
    public interface IConnectionLostListener {
        void clientDisconnected();
    }
}
