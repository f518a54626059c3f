/*
 * Keeps the rider's distance units and wheel size on the phone and pushes local edits to the
 * glasses and the sync service. The wheel size comes either from a fixed table parsed from JSON
 * and addressed by selectedIndex, or from a manual value that overrides the index. Every local
 * edit stamps lastUpdatedTimestamp in preferences. While that stamp is non-zero the change counts
 * as pending: server data is ignored and getUnits prefers the stored pending units.
 * serverUpdateComplete clears the stamp once the server reports an update at least as new, and
 * after that dataChanged again maps server bike details back to a table index or a manual size.
 */
package com.zalrafen.phone.ride.managers

import android.content.Intent
import android.util.Log

import com.zalrafen.phone.ride.data.WheelSize
import com.zalrafen.phone.ride.managers.EvsPhonePreferencesManager.Keys
import com.zalrafen.phone.ride.utils.DistanceUnits
import com.zalrafen.phone.ride.utils.ZalrafenApi
import com.zalrafen.shared.data.userdata.EvsUserData
import com.zalrafen.shared.utils.SimpleGSON

class ProfileManager : BaseManager<ProfileManager.ProfileUpdateListener>(), IProfileManager {
    /**
     * Callback raised only by dataChanged after it restores the wheel size from server data; the
     * local setters do not raise it.
     */
    interface ProfileUpdateListener {
        fun profileUpdated()
    }

    /**
     * Built-in choices, each entry pairing a tire size label with its circumference and display
     * text. selectedIndex points into this array, so reordering the entries changes which size a
     * stored index means. Some circumferences repeat, which is why dataChanged compares the tire
     * label as well.
     */
    val wheelSizeArray: Array<WheelSize> = SimpleGSON().fromJson(
        "[ { \"wheelCircumference\": 1913, \"tireSize\": \"26x1(559)\", \"displayText\": \"26x1(559)\" }, { \"wheelCircumference\": 1950, \"tireSize\": \"26x1.25\", \"displayText\": \"26x1.25\" }, { \"wheelCircumference\": 2005, \"tireSize\": \"26x1.40\", \"displayText\": \"26x1.40\" }, { \"wheelCircumference\": 2010, \"tireSize\": \"26x1.50\", \"displayText\": \"26x1.50\" }, { \"wheelCircumference\": 2023, \"tireSize\": \"26x1.75\", \"displayText\": \"26x1.75\" }, { \"wheelCircumference\": 2050, \"tireSize\": \"26x1.95\", \"displayText\": \"26x1.95\" }, { \"wheelCircumference\": 2068, \"tireSize\": \"26x2.10\", \"displayText\": \"26x2.10\" }, { \"wheelCircumference\": 2070, \"tireSize\": \"26x2.125\", \"displayText\": \"26x2.125\" }, { \"wheelCircumference\": 2083, \"tireSize\": \"26x2.35\", \"displayText\": \"26x2.35\" }, { \"wheelCircumference\": 2170, \"tireSize\": \"26x3.00\", \"displayText\": \"26x3.00\" }, { \"wheelCircumference\": 1970, \"tireSize\": \"26x1-1/8\", \"displayText\": \"26x1-1/8\" }, { \"wheelCircumference\": 2068, \"tireSize\": \"26x1-3/8\", \"displayText\": \"26x1-3/8\" }, { \"wheelCircumference\": 2100, \"tireSize\": \"26x1-1/2\", \"displayText\": \"26x1-1/2\" }, { \"wheelCircumference\": 1920, \"tireSize\": \"650C Tubular 26x\", \"displayText\": \"650C Tubular 26x7/8\" }, { \"wheelCircumference\": 1938, \"tireSize\": \"650x20C\", \"displayText\": \"650x20C\" }, { \"wheelCircumference\": 1944, \"tireSize\": \"650x23C\", \"displayText\": \"650x23C\" }, { \"wheelCircumference\": 1952, \"tireSize\": \"650x25C 26x1(571)\", \"displayText\": \"650x25C 26x1(571)\" }, { \"wheelCircumference\": 2125, \"tireSize\": \"650x38A\", \"displayText\": \"650x38A\" }, { \"wheelCircumference\": 2105, \"tireSize\": \"650x38B\", \"displayText\": \"650x38B\" }, { \"wheelCircumference\": 2145, \"tireSize\": \"27x1(630)\", \"displayText\": \"27x1(630)\" }, { \"wheelCircumference\": 2155, \"tireSize\": \"27x1-1/8\", \"displayText\": \"27x1-1/8\" }, { \"wheelCircumference\": 2161, \"tireSize\": \"27x1-1/4\", \"displayText\": \"27x1-1/4\" }, { \"wheelCircumference\": 2169, \"tireSize\": \"27x1-3/8\", \"displayText\": \"27x1-3/8\" }, { \"wheelCircumference\": 2079, \"tireSize\": \"27.5x1.50\", \"displayText\": \"27.5x1.50\" }, { \"wheelCircumference\": 2090, \"tireSize\": \"27.5x1.95\", \"displayText\": \"27.5x1.95\" }, { \"wheelCircumference\": 2148, \"tireSize\": \"27.5x2.1\", \"displayText\": \"27.5x2.1\" }, { \"wheelCircumference\": 2182, \"tireSize\": \"27.5x2.25\", \"displayText\": \"27.5x2.25\" }, { \"wheelCircumference\": 2070, \"tireSize\": \"700x18C\", \"displayText\": \"700x18C\" }, { \"wheelCircumference\": 2080, \"tireSize\": \"700x19C\", \"displayText\": \"700x19C\" }, { \"wheelCircumference\": 2086, \"tireSize\": \"700x20C\", \"displayText\": \"700x20C\" }, { \"wheelCircumference\": 2096, \"tireSize\": \"700x23C\", \"displayText\": \"700x23C\" }, { \"wheelCircumference\": 2105, \"tireSize\": \"700x25C\", \"displayText\": \"700x25C\" }, { \"wheelCircumference\": 2136, \"tireSize\": \"700x28C\", \"displayText\": \"700x28C\" }, { \"wheelCircumference\": 2146, \"tireSize\": \"700x30C\", \"displayText\": \"700x30C\" }, { \"wheelCircumference\": 2155, \"tireSize\": \"700x32C\", \"displayText\": \"700x32C\" }, { \"wheelCircumference\": 2130, \"tireSize\": \"700C Tubular\", \"displayText\": \"700C Tubular\" }, { \"wheelCircumference\": 2168, \"tireSize\": \"700x35C\", \"displayText\": \"700x35C\" }, { \"wheelCircumference\": 2180, \"tireSize\": \"700x38C\", \"displayText\": \"700x38C\" }, { \"wheelCircumference\": 2200, \"tireSize\": \"700x40C\", \"displayText\": \"700x40C\" }, { \"wheelCircumference\": 2224, \"tireSize\": \"700x42C\", \"displayText\": \"700x42C\" }, { \"wheelCircumference\": 2235, \"tireSize\": \"700x44C\", \"displayText\": \"700x44C\" }, { \"wheelCircumference\": 2242, \"tireSize\": \"700x45C\", \"displayText\": \"700x45C\" }, { \"wheelCircumference\": 2268, \"tireSize\": \"700x47C\", \"displayText\": \"700x47C\" }, { \"wheelCircumference\": 2288, \"tireSize\": \"29x2.1\", \"displayText\": \"29x2.1\" }, { \"wheelCircumference\": 2298, \"tireSize\": \"29x2.2\", \"displayText\": \"29x2.2\" }, { \"wheelCircumference\": 2326, \"tireSize\": \"29x2.3\", \"displayText\": \"29x2.3\" } ]",
        Array<WheelSize>::class.java)

    /**
     * Runs on backgroundHandler after the 1000 ms delay set in updateBikeDetailsWheel. It pushes
     * the profile to the glasses, then broadcasts the sync action only to this app's own package.
     */
    private val updateServerDelayedRunnable: Runnable = Runnable {
        ZalrafenApi.sendUserProfileToGlasses(context)
        val tmpIntent = Intent("com.zalrafen.phone.sync.sync")
        tmpIntent.setPackage(context.packageName)
        context.sendBroadcast(tmpIntent)
    }

    /**
     * Time in ms of the last unsynced local edit. It is kept in preferences so a pending change
     * survives restarts, and 0 means nothing is pending.
     */
    private var lastUpdatedTimestamp: Long
        get() {
            return EvsPhonePreferencesManager.getInstance().getLong(Keys.PROFILE_LAST_UPDATE_TIME, 0)
        }

        set(value)
        {
            EvsPhonePreferencesManager.getInstance().putLong(Keys.PROFILE_LAST_UPDATE_TIME, value)
        }

    /**
     * -1 means no table entry is chosen; the value only matters while manualSize is null.
     */
    private var selectedIndex: Int = -1
    /**
     * When set, this takes priority over selectedIndex in getWheelSize.
     */
    private var manualSize: WheelSize? = null

    /**
     * Clears the pending mark only if the server's update is not older than the local edit.
     * Example: with an edit stamped 5000, a server time of 4000 leaves the change pending and
     * returns false, while 5000 or 6000 resets the stamp to 0 and returns true.
     */
    override fun serverUpdateComplete(updateTime: Long): Boolean {
        if (lastUpdatedTimestamp <= updateTime) {
            lastUpdatedTimestamp = 0
            return true;
        }

        return false;
    }

    override fun isRequireToSync(): Boolean {
        return lastUpdatedTimestamp != 0L
    }

    override fun getLastUpdateTimestamp(): Long {
        return lastUpdatedTimestamp
    }

    /**
     * Does nothing unless user data is loaded. It stores the unit ordinal as pending, marks the
     * change, and updates the in-memory profile. Sync and the glasses push then run at once
     * instead of through the delayed runnable.
     */
    override fun setUnits(units: DistanceUnits) {
        val userData = ZalrafenApi.getUserData(context) ?: return

        EvsPhonePreferencesManager.getInstance().putInt(Keys.PENDING_UNITS, units.ordinal)

        lastUpdatedTimestamp = System.currentTimeMillis()
        userData.preferences.units = units.unitText

        var tmpIntent = Intent("com.zalrafen.phone.sync.sync")
        tmpIntent.setPackage(context.packageName)
        context.sendBroadcast(tmpIntent)
        ZalrafenApi.sendUserProfileToGlasses(context)
    }

    override fun isManualWheelSize(): Boolean {
        return manualSize != null
    }

    /**
     * While a change is pending the locally chosen units win, because server data may not reflect
     * them yet. A missing ordinal (default -1) or one out of range falls back to the units from
     * ZalrafenApi.
     */
    override fun getUnits(): DistanceUnits {
        if (lastUpdatedTimestamp != 0L) {
            val tmpInt: Int = EvsPhonePreferencesManager.getInstance().getInt(Keys.PENDING_UNITS, -1)
            if (tmpInt in DistanceUnits.values().indices) {
                return DistanceUnits.values()[tmpInt]
            }
            return ZalrafenApi.getDistanceUnits(context)
        } else {
            return ZalrafenApi.getDistanceUnits(context)
        }
    }

    override fun getWheelSizeList(): Array<WheelSize> {
        return wheelSizeArray;
    }

    override fun getSelectedWheelSizeIndex(): Int {
        return selectedIndex
    }

    /**
     * The manual size comes first. Otherwise selectedIndex is bounds-checked, so -1 or an index
     * past the table gives null.
     */
    override fun getWheelSize(): WheelSize? {
        if (manualSize != null) {
            return manualSize
        }
        val len = wheelSizeArray.size;
        if (selectedIndex >= 0 && len > selectedIndex) {
            return wheelSizeArray[selectedIndex];
        }
        return null
    }

    /**
     * Marks the change pending and replaces any table choice. The entry's text comes from the
     * truncated value, so 2105.7 gives "2105".
     */
    override fun setManualWheelSize(size: Double) {
        lastUpdatedTimestamp = System.currentTimeMillis()
        manualSize = WheelSize(size, "" + size.toInt(), "manual")
        updateBikeDetailsWheel()
    }

    override fun setSelectedWheelSizeIndex(index: Int) {
        // The index is stored without a check. If it lies outside the table, getWheelSize returns
        // null and updateBikeDetailsWheel stops before writing or scheduling anything.
        selectedIndex = index
        manualSize = null
        lastUpdatedTimestamp = System.currentTimeMillis()
        updateBikeDetailsWheel()
    }

    override fun onContextChanged() {
        // signed in but the profile not fetched yet: nothing to take the wheel size from
        val userData = ZalrafenApi.getUserData(context) ?: return
        dataChanged(userData)
    }

    /**
     * Maps server bike details back to local state and then notifies listeners. If tireSize or
     * wheelCircumference is missing, it returns without notifying.
     */
    override fun dataChanged(userData: EvsUserData) {
        // skip while a local change is still pending
        if (lastUpdatedTimestamp != 0L) {
            return
        }

        val tireSize = ZalrafenApi.getUserData(context).bikeDetails.tireSize ?: return
        val sCirc = ZalrafenApi.getUserData(context).bikeDetails.wheelCircumference ?: return

        val circumference = sCirc.toDouble()

        // Restoring a manual size sets it directly, without marking a change as pending or
        // scheduling another send.
        if (tireSize == "manual") {
            manualSize = WheelSize(circumference, "" + circumference.toInt(), "manual")
            forEachOnMainThread { it: ProfileUpdateListener ->
                it.profileUpdated()
            }
            return
        }

        // Debug trace of the table matching under tag TTT.
        Log.d("TTT", "selectedIndex c: " + selectedIndex)
        Log.d("TTT", "tireSize: " + tireSize)
        Log.d("TTT", "circumference: " + circumference)

        // Matches on the tire label and the truncated circumference together. Example: "700x25C"
        // with "2105" selects that entry, while "650x38B" with the same circumference selects its
        // own entry. The loop has no break, so if several entries matched, the last one would stay
        // selected. If none match, selectedIndex and manualSize keep their old values.
        for (i in wheelSizeArray.indices) {

            Log.d("TTT", wheelSizeArray[i].tireSize + " : " + wheelSizeArray[i].wheelCircumference)
            Log.d(
                "TTT",
                (wheelSizeArray[i].tireSize == tireSize).toString() + " : " + (wheelSizeArray[i].wheelCircumference.toInt() == circumference.toInt()).toString()
            )

            if (wheelSizeArray[i].tireSize == tireSize && wheelSizeArray[i].wheelCircumference.toInt() == circumference.toInt()) {
                selectedIndex = i
                manualSize = null
            }

        }
        Log.d("TTT", "selectedIndex r: " + selectedIndex)

        // Listeners are told even when no table entry matched.
        forEachOnMainThread { it: ProfileUpdateListener ->
            it.profileUpdated()
        }
    }


    /*
    ================================================================================================
                                    PRIVATE METHODS
    ================================================================================================
    */

    private fun updateBikeDetailsWheel() {
        // Nothing is written when no size resolves or user data is not loaded.
        val wheelSize = getWheelSize() ?: return
        val userData = ZalrafenApi.getUserData(context) ?: return

        if (context == null) {
            return
        }

        // Keeps the pending circumference in preferences alongside the in-memory profile update
        // below. The profile gets whole-number text, so 2105.7 becomes "2105".
        EvsPhonePreferencesManager.getInstance().putFloat(Keys.PENDING_WHEEL_CIRCUMFERENCE, wheelSize.wheelCircumference.toFloat())
        lastUpdatedTimestamp = System.currentTimeMillis()
        userData.bikeDetails.wheelCircumference = wheelSize.wheelCircumference.toInt().toString()
        userData.bikeDetails.tireSize = wheelSize.tireSize

        // avoid sending the same message twice: drop a pending send before scheduling a new one
        backgroundHandler.removeCallbacks(updateServerDelayedRunnable)
        // Several changes within one second therefore collapse into a single send carrying the
        // latest values.
        backgroundHandler.postDelayed(updateServerDelayedRunnable, 1000)
    }

    /**
     * Does nothing; a send already posted to backgroundHandler is not cancelled here.
     */
    override fun onDestroy() {
    }

}
