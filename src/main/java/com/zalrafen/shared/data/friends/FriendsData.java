/*
 * Wraps an array of FriendDynamicData under the JSON name "friendsDynamic". The getter and setter
 * read and replace that array.
 */
package com.zalrafen.shared.data.friends;

import com.zalrafen.shared.utils.SimpleGSON;
import com.zalrafen.utilities.Keep;

public class FriendsData {
    /**
     * The JSON name matches the Java field, so the override changes nothing here.
     */
    @SimpleGSON.NameOverride("friendsDynamic")
    public FriendDynamicData[] friendsDynamic;

    /**
     * No args constructor for use in serialization
     *
     */
    @Keep
    public FriendsData() {
    }

    public FriendDynamicData[] getFriends() {
        return friendsDynamic;
    }

    public void setFriends(FriendDynamicData[] friendsDynamic) {
        this.friendsDynamic = friendsDynamic;
    }
}
