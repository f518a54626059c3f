package com.zalrafen.phone.ride.managers

import com.zalrafen.phone.ride.data.WheelSize
import com.zalrafen.phone.ride.utils.DistanceUnits
import com.zalrafen.shared.data.userdata.EvsUserData

/**
 * Profile settings, with listener registration inherited from IBaseManager. WheelSizeFragment uses
 * getSelectedWheelSizeIndex as a list position and clamps what it derives from it. It skips its
 * resume auto-scroll when isManualWheelSize is true. It compares getWheelSize against each row's
 * size, so a null result matches no row that holds a size.
 */
interface IProfileManager : IBaseManager<ProfileManager.ProfileUpdateListener> {

    /**
     * Set the units to mile or km
     * @param units the units to be used
     */
    fun setUnits(units: DistanceUnits)

    /**
     * Sets a manual wheel size
     * @param size the manual wheel size
     */
    fun setManualWheelSize(size: Double)

    /**
     * Returns previously selected wheel size
     */
    fun getWheelSize(): WheelSize?

    /**
     * Returns wheel size list
     */
    fun getWheelSizeList(): Array<WheelSize>

    /**
     * Sets the selected wheel size index
     * @param index the index in the list
     */
    fun setSelectedWheelSizeIndex(index: Int)

    /**
     * Get the selected wheel size index
     */
    fun getSelectedWheelSizeIndex(): Int

    /**
     * Returns true if manual wheel size is used
     * Returns false if wheel size is chosen from the list
     */
    fun isManualWheelSize(): Boolean

    /**
     * Apply changed user data
     * @param userData the changed user data
     */
    fun dataChanged(userData: EvsUserData)

    /**
     * Check if there are changes in the profile that need to be synced with the server
     * @return true if any sync is required
     */
    fun isRequireToSync(): Boolean

    /**
     * Called when server syncing completion occurs. Will update if a new
     * sync needs to be called again (since changes in the meantime)
     * @param updateTime, the update time that was used in the request
     * @return true if any server change has occurred and an extra sync is required
     */
    fun serverUpdateComplete(updateTime: Long): Boolean

    /**
     * get units
     */
    fun getUnits(): DistanceUnits

    /**
     * Get the last timestamp when the profile was updated
     */
    fun getLastUpdateTimestamp(): Long
}
