/*
 * Runs a background loop that asks each of five sync handlers to push local data to the server,
 * normally once a minute. All scheduling goes through syncWithServer, which keeps at most one
 * pending MSG_SYNC_SERVER message on a handler bound to a dedicated HandlerThread. As a result,
 * syncWithServerNow and every handler's syncNow run on that thread, not the main one. A run is
 * triggered by creation (2 s), the sync broadcast (immediately), a Wi-Fi internet change (2 s),
 * scheduleSync (200 ms), syncError (60 s), and each run rescheduling itself. A close broadcast
 * stops the service, and onDestroy tears down the handlers, receiver, network listener and queued
 * message.
 */
package com.zalrafen.phone.ride.sync;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.zalrafen.phone.ride.managers.ManagerFactory;
import com.zalrafen.phone.ride.managers.PhoneLog;
import com.zalrafen.phone.ride.receivers.NetworkStateChangedListener;
import com.zalrafen.phone.ride.sync.handlers.EventsSyncHandler;
import com.zalrafen.phone.ride.sync.handlers.ISyncHandler;
import com.zalrafen.phone.ride.sync.handlers.ProfileSyncHandler;
import com.zalrafen.phone.ride.sync.handlers.RideScreensSyncHandler;
import com.zalrafen.phone.ride.sync.handlers.RidesSyncHandler;
import com.zalrafen.phone.ride.sync.handlers.SummarySyncHandler;
import com.zalrafen.phone.ride.utils.ZalrafenApi;

import java.util.ArrayList;
import java.util.List;

public class ServerSyncService extends Service implements NetworkStateChangedListener {
	public static final String TAG = "ServerSyncService";
	public static final int MSG_SYNC_SERVER = 1;
	/**
	 * Used both as the steady interval between runs and as the back-off after a handler reports an
	 * error.
	 */
	public static final int PERIODIC_DELAY_MILLIS = 60 * 1000; // every minute
	public static final int SHORT_DELAY_MILLIS = 2000;
	public static final String INT_START_SYNC_WITH_SERVER = "com.zalrafen.phone.sync.sync";
	/**
	 * Runs on whatever looper it is given, here the HandlerThread's, so handleMessage executes off
	 * the main thread; any message other than MSG_SYNC_SERVER is ignored.
	 */
	private static class RideSyncHandler extends Handler {
		public final ServerSyncService service;
		
		public RideSyncHandler(ServerSyncService service, Looper looper) {
			super(looper);
			this.service = service;
		}
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_SYNC_SERVER:					
					service.syncWithServerNow();					
					break;
			}
		}
	}
	
	public final IBinder mBinder = new  SyncBinder();

	/**
	 * Local binder that hands bound clients in the same process the service instance directly.
	 */
	public class SyncBinder extends Binder{

		public ServerSyncService getService(){
			return  ServerSyncService.this;
		}
	}

	/**
	 * Assigned in onCreate; until then syncWithServer returns without scheduling anything.
	 */
	public RideSyncHandler mHandler;
	/**
	 * The order of this list is the order in which syncNow is called on each run.
	 */
	public List<ISyncHandler> handlersList = new ArrayList<>();

	@Override
	public IBinder onBind(Intent intent) {
		return  mBinder;
	}

	// receives the sync and close broadcasts
	public BroadcastReceiver messagesReceiver;

	@Override
	public void onCreate(){		
		// Each handler gets this service so it can call scheduleSync or syncError;
		// RidesSyncHandler starts a live query in its constructor, which its onDestroy stops.
		handlersList.clear();
		handlersList.add(new RidesSyncHandler(this));
		handlersList.add(new SummarySyncHandler(this));
		handlersList.add(new EventsSyncHandler(this));
		handlersList.add(new RideScreensSyncHandler(this));
		handlersList.add(new ProfileSyncHandler(this));

		// trick to run Handler instance on background thread
		HandlerThread thread = new HandlerThread("rideSyncThread");
		thread.start();
		// getLooper on a started HandlerThread waits until the looper exists, so the handler must
		// be built after thread.start().
		mHandler = new RideSyncHandler(this, thread.getLooper());

		messagesReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action == null)
					action = "";

				// A null action is replaced with "" because switching on a null String throws a
				// NullPointerException.
				switch (action) {
					case INT_START_SYNC_WITH_SERVER:
						// A delay of 0 replaces any pending message, so an explicit request runs
						// as soon as the background thread is free.
						syncWithServer(0);
						break;
					case "com.zalrafen.phone.close":
						ServerSyncService.this.stopForeground(true);
						ServerSyncService.this.stopSelf();
					break;
				}
			}
		};

		ManagerFactory.networkManager.addListener(this);

		// register the receiver for the sync and close broadcasts
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(INT_START_SYNC_WITH_SERVER);
		intentFilter.addAction("com.zalrafen.phone.close");
		// On Android 13 and later the receiver is registered as not exported, so only broadcasts
		// sent from within the app reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			ServerSyncService.this.registerReceiver(messagesReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			ServerSyncService.this.registerReceiver(messagesReceiver, intentFilter);
		}
		syncWithServer(SHORT_DELAY_MILLIS); // at creation: short delay

	}
	
	@Override
	public void onDestroy() {
		// Handlers are torn down first so listeners such as the rides live query stop before the
		// receiver and network listener are removed.
		for(ISyncHandler handler : handlersList) {
			handler.onDestroy();
		}
		if (messagesReceiver != null) {
			unregisterReceiver(messagesReceiver);
		}
		ManagerFactory.networkManager.removeListener(this);
		// Drops any queued sync so no new run starts after destruction.
		mHandler.removeMessages(MSG_SYNC_SERVER);
		try {
			// An exception while interrupting the looper's thread is only printed, so
			// super.onDestroy is still reached.
			mHandler.getLooper().getThread().interrupt();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	/**
	 * Because each call replaces the pending message, a burst of change notifications within 200
	 * ms collapses into one run.
	 */
	public void scheduleSync() {
		syncWithServer(200);
	}
	
	/**
	 * Pushes the next run a full minute out and overrides any shorter pending delay.
	 */
	public void syncError(){
		syncWithServer(PERIODIC_DELAY_MILLIS);
	}
	/**
	 * Example: a call with 2000 followed 200 ms later by a call with 60000 leaves only the 60000
	 * message, so the earlier sync is postponed.
	 */
	private void syncWithServer(int delayMillis) {
		if (mHandler == null) {
			return;
		}
		// make sure there will only be one message in the queue in any given time
		mHandler.removeMessages(MSG_SYNC_SERVER);
		Message m = new Message();
		m.what = MSG_SYNC_SERVER;			
		mHandler.sendMessageDelayed(m, delayMillis);
	}
	
	/**
	 * Without internet it retries in 30 s and without a login in 10 s; neither case reaches the
	 * handlers.
	 */
	private void syncWithServerNow(){
		PhoneLog.i(this, TAG, "syncWithServerNow START");

		if (!ManagerFactory.networkManager.hasInternetConnection()) {
			// No internet, try syncing again in 30 seconds
			PhoneLog.i(this, TAG, "syncWithServerNow NOT INTERNET");
			syncWithServer(30000);
			return;
		}
		if (!ZalrafenApi.isLoggedIn(this)) {
			// No account to sync with yet, try syncing again in 10 seconds
			PhoneLog.i(this, TAG, "syncWithServerNow NOT LOGGED IN");
			syncWithServer(10000);
			return;
		}

		// The next periodic run is queued before the handlers run, so a handler calling
		// scheduleSync or syncError during the loop replaces it.
		syncWithServer(PERIODIC_DELAY_MILLIS);
		for(ISyncHandler handler : handlersList) {
			// The return value is only logged; it has no effect on scheduling.
			boolean syncTriggered = handler.syncNow();
			PhoneLog.i(this, TAG, "Called syncNow on handler " + handler.getClass().getSimpleName() + " syncTriggered=" + syncTriggered);
		}
		PhoneLog.i(this, TAG, "syncWithServerNow END");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// With START_NOT_STICKY the system does not recreate the service after killing it, so the
		// sync loop lives only while the service exists.
		return START_NOT_STICKY;
	}
	
	@Override
	public void wifiNetworkDisconnected(String type) {
	}

	@Override
	public void wifiNetworkConnected(String type) {
	}

	@Override
	public void internetConnectionChanged(boolean isWifi, int conType) {
		// Only a Wi-Fi internet change triggers an early sync; other connection changes wait for
		// the periodic run.
		if(isWifi) {
			syncWithServer(SHORT_DELAY_MILLIS);
		}
	}

	@Override
	public void networkConnectionTimedOut(String dnsAddress) {
	}

	@Override
	public void errorAuthenticating(String error) {
	}
	

}
