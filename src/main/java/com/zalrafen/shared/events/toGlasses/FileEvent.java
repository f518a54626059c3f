/*
 * Describes one file by its size in bytes, a key and a name, with getters for the key and the
 * name.
 */
package com.zalrafen.shared.events.toGlasses;

import com.zalrafen.utilities.Keep;

public class FileEvent extends Event {

    public long fileSizeBytes;
    public String mKey;
    public String message;

    @Keep
    public FileEvent() { this(0, "", ""); }

    /**
     * Parameter names don't match the fields: messageBase64 goes into mKey and is returned by
     * getFileKey, while fileName goes into message and is returned by getFileName.
     */
    public FileEvent(long fileSizeByte, String messageBase64, String fileName) {
        this.fileSizeBytes = fileSizeByte;
        this.mKey = messageBase64;
        this.message = fileName;
    }

    public String getFileKey()
    {
        return mKey;
    }

    public String getFileName() {
        return message;
    }
}
