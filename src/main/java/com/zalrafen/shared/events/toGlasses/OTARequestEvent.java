/*
 * Asks the glasses to perform one over-the-air update step, chosen by an OTAOperation and
 * serialized under the name "Operation".
 */
package com.zalrafen.shared.events.toGlasses;

import com.zalrafen.shared.utils.SimpleGSON;
import com.zalrafen.utilities.Keep;

public class OTARequestEvent extends Event{
    /**
     * request on glasses device
     */
    @SimpleGSON.NameOverride("Operation")
    public OTAOperation mOperation;

	
    @Keep
    @SuppressWarnings("unused")
    public OTARequestEvent() { super();}

    public OTAOperation getOperation() {return mOperation;}

    public OTARequestEvent(OTAOperation operation)
    {
        this.mOperation = operation;
    }

    /**
     * The order of the constants is also their ordinal order.
     */
    public enum OTAOperation
    {
        Download, Cancel,
        Install,
        OtaState,
        Done
    }

}
