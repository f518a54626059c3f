/*
 * Wraps one string of friends info in friendsStatic, which stays null when the no-argument
 * constructor is used.
 */
package com.zalrafen.shared.events.toGlasses;

import com.zalrafen.utilities.Keep;

public class FriendsInfoEvent extends Event {

    public String friendsStatic;

    @Keep
    public FriendsInfoEvent() {
    }

    @Keep
    public FriendsInfoEvent(String friendsInfoStr) {
        friendsStatic = friendsInfoStr;
    }
}
