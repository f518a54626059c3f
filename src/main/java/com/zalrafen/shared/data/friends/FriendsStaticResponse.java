/*
 * JSON envelope holding a list of friend profiles.
 */
package com.zalrafen.shared.data.friends;

import com.zalrafen.shared.utils.SimpleGSON;

public class FriendsStaticResponse {
    @SimpleGSON.NameOverride("friendsStatic") public FriendInformation[] friendsStatic;
}
