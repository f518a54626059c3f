/*
 * Base class for the events in this package, holding the Intent extra keys and a lookup from an
 * Intent's type number to EventType.
 */
package com.zalrafen.shared.events.toGlasses;

import android.content.Intent;

public class Event {
    public final static String PKT_TYPE = "type";
    public final static String BIN_DATA = "binData";
    public final static String JSON_DATA = "jsonData";

    /**
     * values() returns a fresh array on each call, so one copy is kept for getType.
     */
    public final static EventType[] enumVals = EventType.values();

    /**
     * The stored int is used as an index into values(), so senders must store EventType.ordinal().
     * Without the extra, the index -1 throws ArrayIndexOutOfBoundsException.
     */
    public static EventType getType(android.content.Intent intent) {return enumVals[intent.getIntExtra(Event.PKT_TYPE,-1)];}
}
