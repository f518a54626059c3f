/*
 * Names one ride activity file on the glasses; getRideActivityFileName returns the stored
 * fileName.
 */
package com.zalrafen.shared.events.toGlasses;

public class RideActivitySummaryRequestEvent extends Event {

    public String fileName;

    @SuppressWarnings("unused")
    public RideActivitySummaryRequestEvent(){ }

    public String getRideActivityFileName() { return fileName; }

    public RideActivitySummaryRequestEvent(String fName) { this.fileName = fName; }

}
