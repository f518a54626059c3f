/*
 * Requests camera setting changes as three independent choices: video mode, picture mode and tilt.
 * Each enum begins with MODE_UNCHANGED. The no-argument constructor sets all three to that value,
 * so a default-built request asks to leave every setting as it is.
 */
package com.zalrafen.shared.events.toGlasses;

import com.zalrafen.utilities.Keep;

public class CameraModeRequestEvent extends Event {

    /**
     * Arguments come in the order video, picture, tilt, which differs from the order the fields
     * are assigned.
     */
    public CameraModeRequestEvent(VideoMode _videoMode , PictureMode _pictureMode,CameraTilt _cameraTilt) {
        cameraTilt = _cameraTilt;
        videoMode = _videoMode;
        pictureMode = _pictureMode;
    }

    @Keep
    public CameraModeRequestEvent() {
        this(VideoMode.MODE_UNCHANGED,PictureMode.MODE_UNCHANGED,CameraTilt.MODE_UNCHANGED);
    }


    public enum PictureMode {MODE_UNCHANGED,NORMAL,FULL}
    public PictureMode pictureMode;

    public enum VideoMode {MODE_UNCHANGED ,MODE_SOCIAL, MODE_720, MODE_1080, MODE_720_AND_SOCIAL}
    public VideoMode videoMode;

    public enum CameraTilt {
        MODE_UNCHANGED,
        HIGH,
        LOW
    }

    public CameraTilt cameraTilt;
}
