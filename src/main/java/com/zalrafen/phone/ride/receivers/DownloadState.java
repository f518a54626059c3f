/*
 * Lifecycle states a download can report, from start through progress to outcome.
 */
package com.zalrafen.phone.ride.receivers;

public enum DownloadState {
    STARTED,
    PROGRESS,
    COMPLETED,
    COMPLETED_NO_NEED,
    COMPLETED_BITMAP,
    CANCELED,
    FAILED,
}
