package com.zalrafen.shared.events.fromGlasses;

/**
 * Glasses token request.
 */
public class GlassesTokenRequest
{

    /**
     * Empty until set by the sender.
     */
    public String Serial = "";

}
