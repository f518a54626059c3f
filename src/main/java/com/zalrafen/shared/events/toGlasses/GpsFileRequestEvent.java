/*
 * Carries a GPS file action, SAVE_GPS_OFFLINE_FILE or SAVE_GPS_ONLINE_FILE, along with the file
 * itself. Only the action is set by a constructor. The file name, its Base64 form and the raw
 * bytes are public fields that callers set directly, and fileData has no getter.
 */
package com.zalrafen.shared.events.toGlasses;

import com.zalrafen.utilities.Keep;

public class GpsFileRequestEvent extends Event {
    public enum ActionType{
        SAVE_GPS_OFFLINE_FILE,
        SAVE_GPS_ONLINE_FILE
    }

    public String fileName;
    public String fileNameBase64;
    public ActionType mAction;
    public byte[] fileData;

    @Keep
    public GpsFileRequestEvent() {
    }

    @Keep
    public GpsFileRequestEvent(ActionType action) {
        this.mAction = action;
    }

    public ActionType getAction() {
        return mAction;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileNameBase64() {
        return fileNameBase64;
    }
}
