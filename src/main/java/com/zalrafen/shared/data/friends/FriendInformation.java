/*
 * A friend's profile record (name, phone number, image URL), filled by SimpleGSON from JSON with
 * single-letter field names. It pairs with FriendDynamicData through the same device-plus-user
 * key.
 */
package com.zalrafen.shared.data.friends;

import com.zalrafen.shared.utils.SimpleGSON;
import com.zalrafen.utilities.Keep;

public class FriendInformation {
    @SimpleGSON.NameOverride("u")public String userId;
    @SimpleGSON.NameOverride("t")public long updateTime;
    @SimpleGSON.NameOverride("n")public String displayName;
    @SimpleGSON.NameOverride("p")public String phoneNumber;
    @SimpleGSON.NameOverride("i")public String imageUrl;
    @SimpleGSON.NameOverride("d")public String deviceId;


    /**
     * no args constructor for use in serialization
     *
     */
    @Keep
    public FriendInformation() {

    }

    public String getUserId() {
        return userId;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getKey() {
        // Builds the same key as FriendDynamicData.getKey, so profile and position entries for one
        // friend can be matched by key.
        return getDeviceId() + getUserId();
    }
}
