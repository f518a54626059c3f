package com.zalrafen.phone.ride.managers

import android.bluetooth.BluetoothDevice
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.zalrafen.phone.ride.bt.service.AndroidBtManagerService
import com.zalrafen.phone.ride.bt.service.AndroidBtRfClientChannel
import com.zalrafen.phone.ride.bt.service.IBluetoothCallback
import com.zalrafen.phone.ride.bt.service.IGlassesService
import com.zalrafen.phone.ride.utils.Callback
import com.zalrafen.phone.ride.utils.Res
import com.zalrafen.shared.events.fromGlasses.SystemInformation
import com.zalrafen.shared.events.toGlasses.Event
import com.zalrafen.shared.events.toGlasses.EventType

/**
 * @class BtServiceManagerBinder
 *
 * Implements BtManager logic, most functions hide calls to mService (IGlassesService) which will
 * return a default value until the service is bound.
 * on calls to addCallback though, this binder will register pending callbacks and pass to the
 * callback once the service is ready to de delivered in cases where the service is not bound yet (@see `pendingCallbacks`)
 */
class BtServiceManagerBinder internal constructor(
    // typically the application context must be passed since this instance might live longer than any activity binding to it
    private val applicationContext: Context) : IGlassesService {

    companion object {
        const val TAG = "BtServiceBinder"
    }

    // service member - null until the service is bound
    var mService : IGlassesService? = null
    /**
     * Holds callbacks added while no service is bound. It is guarded by its own monitor and handed
     * to the service in setService, in the order the callbacks were added.
     */
    private val pendingCallbacks = ArrayList<IBluetoothCallback>()

    /**     B I N D I N G      ******************************************************************************************************************/
    private val mConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            PhoneLog.d(applicationContext, "AppLifecycle", "onServiceConnected", null)
            val binder = service as AndroidBtManagerService.BluetoothBinder
            // This cast only succeeds for the local binder of AndroidBtManagerService, that is,
            // when the service runs in this process.
            setService(binder.getService())
        }

        override fun onServiceDisconnected(className: ComponentName) {
            PhoneLog.d(applicationContext, "AppLifecycle", "onServiceDisconnected", null)
            setService(null)
        }
    }

    init {
        // the mock flag is queried, but the service is bound either way
        ManagerFactory.isMockEnabled(ManagerFactory.MockEnum.BT_SERVICE)
        val intent = Intent(applicationContext, AndroidBtManagerService::class.java)

        // service bound flag will ensure the service will live as long as this application might call for it's feature set
        // when no activity nor any system bound service use it, it will self-destruct automatically
        applicationContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE)
    }

    /**
     * On disconnect, the old service's callbacks are cleared and not queued again, so clients must
     * call addCallback anew to hear from the next bound service.
     */
    private fun setService(service: IGlassesService?) {
        if (service == null) {
            // service has probably been destroyed or disconnected unexpectedly
            // reset all callbacks to allow new calls once the service is initialized again
            mService?.clearCallbacks()
        }

        mService = service
        // Nothing to flush while unbound; queued callbacks wait for the next connection.
        if (mService == null)
            return

        // service is bound, passing over all callback requests that has piled so far
        synchronized(pendingCallbacks) {
            for (c in pendingCallbacks) {
                mService?.addCallback(c)
            }
            // Empty the queue after forwarding, so no callback is registered twice on a later
            // reconnect.
            pendingCallbacks.clear()
        }
    }

    /**     C O N N E C T        ******************************************************************************************************************/

    override fun addCallback(callback: IBluetoothCallback) {
        if (mService != null) {
            mService?.addCallback(callback)
        } else {
            // cannot pass the call onwards just yet since mService is not bound
            synchronized(pendingCallbacks) {
                pendingCallbacks.add(callback)
            }
        }
    }

    /**
     * Only reaches the bound service. Callbacks still queued in pendingCallbacks are kept and
     * delivered on the next connect.
     */
    override fun clearCallbacks() {
        mService?.clearCallbacks()
    }

    override fun clearConfiguredDevice() {
        mService?.clearConfiguredDevice()
    }

    override fun disconnectDevice(): Res {
        return mService?.disconnectDevice() ?: Res(false, "No bluetooth service bounded")
    }

    override fun getConnectedDevice(): BluetoothDevice? {
        return mService?.getConnectedDevice()
    }

    // while the service is not bound there is no link: callers switch on the status
    override fun getConnectionStatus(): AndroidBtRfClientChannel.eConnectionStatus? {
        return mService?.getConnectionStatus() ?: AndroidBtRfClientChannel.eConnectionStatus.Disconnected
    }

    override fun getGlassesInformation(): SystemInformation? {
        return mService?.getGlassesInformation()
    }

    override fun getPairedGlassesName(): String {
        return mService?.getPairedGlassesName() ?: "N/A"
    }

    override fun hasConnectedDevice(): Boolean {
        return mService?.hasConnectedDevice() ?: false
    }

    /**     L I F E C Y C L E        ******************************************************************************************************************/
    fun onDestroy() {
        // disconnect from the service

        PhoneLog.d(applicationContext, "AppLifecycle", "BtServiceBinder: onDestroy", null)

        // unbindService does not trigger onServiceDisconnected, so mService is cleared here by
        // hand. If the service never connected, no unbind happens.
        if (mService != null) {
            applicationContext.unbindService(mConnection)

            // along with unbinding, set the mService to null until further notice
            mService = null
        }
    }

    /**
     * A callback still queued while unbound is not removed from pendingCallbacks.
     */
    override fun removeCallback(callback: IBluetoothCallback?) {
        mService?.removeCallback(callback)
    }

    /**
     * While unbound, every request returns false, the same as a refused request. The Res-returning
     * calls report failure with a message.
     */
    override fun reqHotspotStatechange(state: Boolean): Boolean {
        return mService?.reqHotspotStatechange(state) ?: false
    }

    override fun reqListMedia(lastTime: Long): Boolean {
        return mService?.reqListMedia(lastTime) ?: false
    }

    override fun resetRetriesAttempt() {
        mService?.resetRetriesAttempt()
    }

    override fun sendDataToGlasses(
        type: EventType?,
        jsonData: ByteArray?,
        binBytes: ByteArray?,
        callback: Callback<Void>?
    ): Boolean {
        return mService?.sendDataToGlasses(type, jsonData, binBytes, callback) ?: false
    }

    override fun sendEventToGlasses(e: Event?): Boolean {
        return mService?.sendEventToGlasses(e) ?: false
    }

    override fun updateNotification() {
        mService?.updateNotification()
    }

    override fun uploadRoute(routeId: String?, path: String?): Res {
        return mService?.uploadRoute(routeId, path) ?: Res(false, "No bluetooth service bounded")
    }

    override fun sendEventToGlasses(e: Event?, binBytes: ByteArray?): Boolean {
        return mService?.sendEventToGlasses(e, binBytes) ?: false
    }

    override fun sendEventToGlasses(e: Event?, callback: Callback<Void>?): Boolean {
        return mService?.sendEventToGlasses(e, callback) ?: false
    }

    override fun sendEventToGlasses(e: Event?, binBytes: ByteArray?, callback: Callback<Void>?): Boolean {
        return mService?.sendEventToGlasses(e,binBytes, callback) ?: false
    }
}
