/*
 * Carries a single storage request type string.
 */
package com.zalrafen.shared.events.toGlasses;

public class StorageRequestEvent extends Event
{
    public String type;
}
