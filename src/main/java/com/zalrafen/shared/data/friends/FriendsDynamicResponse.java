/*
 * JSON envelope holding a list of friend positions.
 */
package com.zalrafen.shared.data.friends;

import com.zalrafen.shared.utils.SimpleGSON;

public class FriendsDynamicResponse {
    @SimpleGSON.NameOverride("friendsDynamic") public FriendDynamicData[] friendsDynamic;

}
