/*
 * Holds one enableHFP flag; unlike the event classes, it doesn't extend Event.
 */
package com.zalrafen.shared.events.toGlasses;

public class InitialSetupExtMessage {
    public boolean enableHFP;
}
