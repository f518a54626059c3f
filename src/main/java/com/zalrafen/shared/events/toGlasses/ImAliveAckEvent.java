/*
 * Acknowledgement event with no fields, so its type alone forms the message.
 */
package com.zalrafen.shared.events.toGlasses;

import com.zalrafen.utilities.Keep;

public class ImAliveAckEvent extends Event {
    @Keep
    public ImAliveAckEvent() {}

}
