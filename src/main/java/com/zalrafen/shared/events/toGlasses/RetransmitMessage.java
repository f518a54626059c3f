/*
 * Pairs an outgoing message type with an integer offset.
 */
package com.zalrafen.shared.events.toGlasses;

import com.zalrafen.shared.events.fromGlasses.OutMsgType;

public class RetransmitMessage {
    public OutMsgType type;
    public int offset;
}
