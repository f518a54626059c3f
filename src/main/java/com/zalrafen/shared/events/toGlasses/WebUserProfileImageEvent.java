/*
 * Carries user profile image bytes; the constructor stores the given array reference.
 */
package com.zalrafen.shared.events.toGlasses;

import com.zalrafen.utilities.Keep;

public class WebUserProfileImageEvent extends Event {
    public byte[] UserProfileImage;

    @Keep
    @SuppressWarnings("unused")
    public WebUserProfileImageEvent() {
        super();
    }

    public WebUserProfileImageEvent(byte[] inUserProfileImageData) {
        UserProfileImage = inUserProfileImageData;
    }
}
