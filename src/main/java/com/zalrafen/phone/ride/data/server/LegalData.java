/*
 * Wraps one array of LegalItem entries; getLegal returns it as stored, possibly null.
 */
package com.zalrafen.phone.ride.data.server;

public class LegalData {

    public LegalItem[] legal;

    public LegalItem[] getLegal() {
        return legal;
    }
}
