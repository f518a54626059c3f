/*
 * Measures elapsed wall-clock milliseconds since a start mark, plus lap times where each partial
 * reading moves the lap mark forward.
 */
package com.zalrafen.phone.ride.utils

class TimeMeasure {
    /**
     * Assigning this directly moves the baseline for entireTiming but leaves the lap mark
     * unchanged.
     */
    var startTime = System.currentTimeMillis()
    private var partialTime = startTime
    val fullTimeAsString: String
        get() = "Entire measure took: " + entireTiming + "ms"

    val entireTiming: Long
        get() = System.currentTimeMillis() - startTime

    fun start() {
        startTime = System.currentTimeMillis()
        partialTime = startTime
    }

    // Returns the time since the previous partial measurement and starts a new one
    fun getPartialTime(): Long {
        val ret = System.currentTimeMillis() - partialTime
        // The clock is read again here, so time between the two reads counts in no lap.
        partialTime = System.currentTimeMillis()
        return ret
    }

    fun getPartialTimeAsString(): String = "Took: " + getPartialTime() + "ms"
}
