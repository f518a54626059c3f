/*
 * Carries the initial setup result and an HFP flag, both false by default.
 */
package com.zalrafen.shared.events.fromGlasses;

/**
 * Initial setup done.
 */
public class InitialSetupDone
{

    public boolean result = false;
    public boolean isHFP = false;

}
