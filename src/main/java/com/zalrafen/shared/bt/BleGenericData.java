/*
 * Reassembles one message that arrives split across numbered packets. appendFirst checks and
 * parses the 13-byte header of packet 0 (type index, counter, magic, compression flag, two
 * lengths), allocates one buffer for the JSON part followed by the binary part, and copies in the
 * payload that follows the header. append then accepts later packets of the same type whose
 * counter is next in sequence and copies everything after their 2-byte header at the write
 * pointer. Once isCompleted reports the buffer full, getJsonData and getBinaryData split it,
 * gunzipping each part when the flag is set. append relies on the Type and _message that a
 * successful appendFirst sets.
 */
package com.zalrafen.shared.bt;

import android.util.Log;

import com.zalrafen.shared.utils.DataUtils;
import com.zalrafen.shared.utils.GZip;

import java.util.Arrays;

public class BleGenericData<T extends Enum<T>> {
    public static final String TAG = "BleGenericData";

    /**
     * Full first-packet header: type (1) + counter (1) + magic (2) + compressed flag (1) + JSON
     * length (4) + binary length (4) = 13 bytes; the payload starts right after it.
     */
    public static final int HEADER_SIZE = 13;
    public static final int HEADER_SMALL_SIZE = 2; // type (1) + wCounter (1)

    public boolean _isCompressed = false;
    public int _lengthJsonData = 0;
    public int _lengthBinaryData = 0;
    public byte [] _message = null;

    /**
     * Count of message bytes copied into _message so far; isCompleted compares it with the sum of
     * both lengths.
     */
    public int wPtr = 0; // write pointer
    /**
     * Counter of the last accepted packet; appendFirst sets it to 0 and append advances it modulo
     * 255.
     */
    public int wCounter = -1;

    public T Type;
    /**
     * When true, the magic and both lengths are read with the swapped DataUtils readers.
     */
    public boolean doSwap =  false;
    public T [] enumVals;

    public BleGenericData(T[] vals, boolean _doSwap)
    {
        enumVals = vals;
        doSwap = _doSwap;
    }

    public boolean appendFirst(byte[] data)
    {
        if (data.length < HEADER_SIZE)
        {
            return false; // not enough just wait
        }

        // Java bytes are signed, so a type byte of 0x80 or above reads as negative and is rejected
        // by the < 0 test.
        int iType = data[0];
        if ((iType >= enumVals.length) || (iType < 0))
        {
            Log.d(TAG, "Bad type Type: " + iType);
            return false;
        }

        int iCounter = data[1];
        if (iCounter != 0)
        {
            Log.d(TAG, "Bad counter " + iCounter);
            return false;
        }
        wCounter = 0;	// this is the newest counter interested in



        int iMagic = doSwap ? DataUtils.readUInt16Swapped(data, HEADER_SMALL_SIZE) : DataUtils.readUInt16(data, HEADER_SMALL_SIZE);

        if (iMagic != 0xDEAD)
        {
            Log.d(TAG, "Bad magic " + iMagic);
            return false;
        }
        // Only the exact value 0x01 marks the data compressed, and the single flag applies to both
        // parts.
        _isCompressed = data[HEADER_SMALL_SIZE + 2] == 0x01;
        Type = enumVals[iType];;


        _lengthJsonData = (int)(doSwap ? DataUtils.readUInt32Swapped(data, HEADER_SMALL_SIZE + 3) : DataUtils.readUInt32(data, HEADER_SMALL_SIZE + 3));

        // 3145728 is 3 * 1024 * 1024; a length whose int value comes out negative is rejected by
        // the same test.
        if ((_lengthJsonData < 0) || (_lengthJsonData > 3145728)) // 3MB limit
        {
            Log.d(TAG, "Bad size _lengthJsonData=" + _lengthJsonData);
            return false;
        }

        _lengthBinaryData = (int)(doSwap ? DataUtils.readUInt32Swapped(data, HEADER_SMALL_SIZE + 3 + 4) : DataUtils.readUInt32(data, HEADER_SMALL_SIZE + 3 + 4));
        if ((_lengthBinaryData < 0) || (_lengthBinaryData > 3145728)) // 3MB limit
        {
            Log.d(TAG, "Bad size _lengthBinaryData=" + _lengthBinaryData);
            return false;
        }

        Log.d(TAG, "Type: " + Type + " _lengthJsonData: " + _lengthJsonData +
                " _lengthBinaryData: " + _lengthBinaryData);

        // JSON bytes go first, then binary bytes, in one buffer sized to their sum.
        _message = new byte[_lengthJsonData + _lengthBinaryData];

        // Copies the payload of the first packet, up to the size of _message.
        int firstLen = Math.min(data.length - HEADER_SIZE, _message.length);
        System.arraycopy(data, HEADER_SIZE, _message, 0, firstLen);
        wPtr += firstLen;
        return true;
    }

    public boolean append(byte[] cur)
    {
        if (cur.length < HEADER_SMALL_SIZE + 1)
        {
            Log.e(TAG, "ERR: data.length < HEADER_SMALL_SIZE + 1");
            return false;
        }
        int iType = cur[0];
        if ((iType >= enumVals.length) || (iType < 0))
        {
            Log.e(TAG, "ERR: bad type? " + iType);
            return false;
        }
        if (enumVals[iType] != Type)
        {
            Log.e(TAG, "ERR: append different type? " + iType + "!=" + Type.ordinal());
            return false; // a different type
        }

        // Masking with 0xff reads the counter as 0..255. The expected value is advanced before the
        // comparison and wraps after 254 (253, 254, 0), so a counter byte of 255 never matches.
        int iCounter = cur[1] & 0xff;
        wCounter = (wCounter + 1) % 255;
        if (iCounter != wCounter)
        {
            Log.e(TAG, "ERR: iType=" + iType + " out of order packet!?! wCounter=" + wCounter + " iCounter=" + iCounter);
            return false; // out of order packet
        }

        // Rejects a packet whose payload would run past _message; e.g. total 100 and wPtr 90 with
        // a 14-byte packet gives 12 payload bytes, and 102 > 100 fails.
        if (wPtr + cur.length - HEADER_SMALL_SIZE > _lengthJsonData + _lengthBinaryData)
        {
            Log.e(TAG, "ERR: wPtr + data.length - 1 > _length: " + (_lengthJsonData + _lengthBinaryData) + " data.length:" + cur.length + " wPtr: " +wPtr);
            return false; // out of range
        }

        System.arraycopy(cur, HEADER_SMALL_SIZE, _message, wPtr, cur.length - HEADER_SMALL_SIZE);
        wPtr += cur.length - HEADER_SMALL_SIZE;
        if (wCounter != 0) Log.d(TAG, "AFTER iType=" + iType + " wPtr: "+wPtr+" data.length : "+(cur.length - 1)+" _length: "+(_lengthJsonData + _lengthBinaryData) + " wCounter=" + wCounter);
        return true;
    }

    public byte [] getBinaryData()
    {
        if (_lengthBinaryData <= 0)
            return null;
        // With no JSON part the whole buffer is the binary part and is returned without a copy;
        // otherwise the bytes after _lengthJsonData are copied out.
        byte [] rawData = _lengthJsonData == 0 ? _message : Arrays.copyOfRange(_message, _lengthJsonData, _lengthJsonData + _lengthBinaryData);
        if (_isCompressed)
        {
            // Each part is decompressed separately, so each must be a complete gzip stream on its
            // own.
            return GZip.decompress(rawData);
        }
        return rawData;
    }

    public byte [] getJsonData()
    {
        if (_lengthJsonData <= 0)
            return null;
        byte [] rawData = _lengthBinaryData == 0 ? _message : Arrays.copyOfRange(_message, 0, _lengthJsonData);
        if (_isCompressed)
            return GZip.decompress(rawData);
        return rawData;
    }

    /**
     * Example: JSON 30 plus binary 20 gives 50; a 40-byte first packet adds 27, a 22-byte packet
     * adds 20, and a 5-byte packet adds the last 3.
     */
    public boolean isCompleted() { return wPtr == _lengthJsonData + _lengthBinaryData; }

}
