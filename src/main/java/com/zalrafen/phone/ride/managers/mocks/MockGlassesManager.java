/*
 * Simulates the glasses manager without real hardware. The constructor builds fixed battery, Wi-Fi
 * scan, BLE sensor and storage figures, and the getters return them. Requests such as a Wi-Fi scan
 * or connect answer later through runnables posted on backgroundHandler. Notifications go through
 * forEachOnMainThread and reach only listeners that implement the matching GlassesManager
 * sub-interface. The OTA state is shared by connectToWifi, setOtaState, sendOtaDoneToGlasses and a
 * countdown runnable that re-posts itself. getActions offers toggles that change the state the
 * other methods report.
 */
package com.zalrafen.phone.ride.managers.mocks;

import android.content.Context;
import android.view.View;

import com.zalrafen.bluetooth.DeviceType;
import com.zalrafen.phone.ride.bt.service.AndroidBtManagerService;
import com.zalrafen.phone.ride.bt.service.AndroidBtRfClientChannel;
import com.zalrafen.phone.ride.bt.service.IGlassesService;
import com.zalrafen.phone.ride.data.GlassesVersion;
import com.zalrafen.phone.ride.data.repository.IWorkoutEntity;
import com.zalrafen.phone.ride.managers.BaseManager;
import com.zalrafen.phone.ride.managers.IGlassesManager;
import com.zalrafen.phone.ride.managers.ManagerFactory;
import com.zalrafen.phone.ride.managers.PhoneLog;
import com.zalrafen.phone.ride.utils.GlassesManager;
import com.zalrafen.phone.ride.utils.Res;
import com.zalrafen.phone.ride.utils.UIUtils;
import com.zalrafen.phone.ride.widgets.CustomDialog;
import com.zalrafen.shared.events.fromGlasses.AdjustmentState;
import com.zalrafen.shared.events.fromGlasses.BatteryState;
import com.zalrafen.shared.events.fromGlasses.BleDeviceState;
import com.zalrafen.shared.events.fromGlasses.BleDevicesState;
import com.zalrafen.shared.events.fromGlasses.GpsState;
import com.zalrafen.shared.events.fromGlasses.OtaState;
import com.zalrafen.shared.events.fromGlasses.RideState;
import com.zalrafen.shared.events.fromGlasses.StorageState;
import com.zalrafen.shared.events.fromGlasses.SystemInformation;
import com.zalrafen.shared.events.toGlasses.Event;
import com.zalrafen.shared.events.toGlasses.OTARequestEvent;
import com.zalrafen.shared.wifi.WifiConnectionStatus;
import com.zalrafen.shared.wifi.WifiResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements both the glasses manager contract and the mock-manager contract, so the same instance
 * serves app requests and the debug actions built by getActions.
 */
public class MockGlassesManager extends BaseManager<GlassesManager.GlassesApiListener> implements IGlassesManager, IMockManager {

	public static final String TAG = "MGlassesManager";

	public BatteryState batteryState;
	public WifiConnectionStatus wifiState;
	public RideState rideState;
	public BleDevicesState bleDevicesState;
	public GlassesVersion glassesVersion;
	public OtaState otaState;
	public GlassesVersion otaGlassesVersion;
	public WifiResult[] wifiResults;
	public StorageState storageState;

	/**
	 * Returned by hasConfiguredGlasses and flipped by the first action from getActions.
	 */
	public boolean configuredGlasses = true;
	/**
	 * Milliseconds before a simulated answer runs on backgroundHandler, so callers see the same
	 * kind of asynchronous reply as real hardware.
	 */
	public static final int ANSWER_DELAY = 1000;
	/**
	 * Replaced with a fresh list on every getActions call, so its contents match the state at the
	 * last call.
	 */
	public List<MockAction> actionsList = new ArrayList<MockAction>();
	/**
	 * Decides whether the next connectToWifi call ends connected; the third action from getActions
	 * flips it.
	 */
	public boolean allowWifiConnection = true;
	public static final int OTA_COUNTDOWN_TIMEOUT_SECONDS = 5;
	/**
	 * Set to OTA_COUNTDOWN_TIMEOUT_SECONDS when a countdown starts and lowered by
	 * otaCountdownRunnable, down to -1 at the least.
	 */
	public int otaCountdownSeconds;
	public static int KB_IN_BYTES = 1024;
	public static int MB_IN_KB = 1024;
	/**
	 * 1024 * 1024 = 1048576 bytes; GB_IN_BYTES is 1073741824, which still fits in an int.
	 */
	public static int MB_IN_BYTES = MB_IN_KB * KB_IN_BYTES;
	public static int GB_IN_BYTES = 1024 * MB_IN_BYTES;

	public MockGlassesManager() {
		super();
		// Hands the new instance to ManagerFactory before any field is filled in, so it is listed
		// even though its state is still being built.
		ManagerFactory.addActiveMockManager(this);
		batteryState = new BatteryState();
		batteryState.isCharging = true;
		batteryState.precentage = 60;
		
		// Five fixed networks covering the secured, password-needed and open combinations. The
		// second Wi-Fi action from getActions picks its SSID from this array.
		wifiResults = new WifiResult[] {
				createWifiResult("Brightlens-Mock",true,false),
				createWifiResult("My Network",true,true),
				createWifiResult("Not secure network",false,false),
				createWifiResult("Another one",false,false),
				createWifiResult("Another closed WIFI",true,false)
		};

		wifiState = new WifiConnectionStatus();
		wifiState.isWifiOn = true;
		wifiState.isConnected = false;
		
		bleDevicesState = new BleDevicesState();
		BleDeviceState bleDeviceState1 = new BleDeviceState();
		BleDeviceState bleDeviceState2 = new BleDeviceState();
		BleDeviceState bleDeviceState3 = new BleDeviceState();
		// The three sensors are all configured but in different connection states (connected,
		// connecting, disconnected), so every state can be shown at once.
		bleDeviceState1.isConfigured = true;
		bleDeviceState1.type = DeviceType.HeartRate;
		bleDeviceState1.name = "Mock HeartRate";
		bleDeviceState1.state = BleDeviceState.DeviceState.CONNECTED;	
		bleDeviceState2.isConfigured = true;
		bleDeviceState2.type = DeviceType.PowerLeft;
		bleDeviceState2.name = "Mock Power Left";
		bleDeviceState2.state = BleDeviceState.DeviceState.CONNECTING;
		bleDeviceState3.isConfigured = true;
		bleDeviceState3.type = DeviceType.SpeedOnly;
		bleDeviceState3.name = "Mock Speed only";
		bleDeviceState3.state = BleDeviceState.DeviceState.DISCONNECTED;
		bleDevicesState.devices = new BleDeviceState[]{ bleDeviceState1 , bleDeviceState2 , bleDeviceState3};

		rideState = new RideState();
		storageState = new StorageState();
		// The float product is about 1.93 billion bytes and is cast to long.
		storageState.totalSpaceBytes = (long)(1.8F * GB_IN_BYTES);
		// The int products stay below the int limit, e.g. 1048576 * 500 = 524288000.
		storageState.musicSizeKB = MB_IN_BYTES * 500;
		storageState.mapsSizeKB = MB_IN_BYTES * 100;
		storageState.moviesSizeKB = MB_IN_BYTES * 200;
		storageState.picturesSizeKB = MB_IN_BYTES * 128;
		storageState.ridesSizeKB = MB_IN_BYTES * 20;
		storageState.routesSizeKB = MB_IN_BYTES * 60;
		// The six sizes add up to 1008 MB, which is 1056964608 bytes.
		storageState.busySpaceBytes = storageState.mapsSizeKB +
				storageState.moviesSizeKB +
				storageState.picturesSizeKB +
				storageState.musicSizeKB +
				storageState.ridesSizeKB +
				storageState.routesSizeKB;
		// About 875 million bytes, roughly 835 MB, remain. Math.max keeps the result at zero or
		// above if the sizes ever exceed the total.
		storageState.freeSpaceBytes = Math.max((storageState.totalSpaceBytes - storageState.busySpaceBytes),0);
	}

	/**
	 * Every generated result reports a signal level of 100.
	 */
	private WifiResult createWifiResult(String SSID,boolean networkSecured, boolean passwordNeeded) {
		WifiResult result = new WifiResult();
		result.SSID = SSID;
		result.level = 100;
		result.networkSecured = networkSecured;
		result.passwordNeeded = passwordNeeded;
		return result;
	}

	@Override
	public void onPause() {
		isResumed = false;
	}

	@Override
	public void onResume() {
		isResumed = true;
	}

	@Override
	public void onDestroy() {

	}

	@Override
	public Res updateGlassesWithGPSData(final AndroidBtManagerService service , final boolean gpsDebuggingMode) {
		return null;
	}

	@Override
	public void getWorkoutsListFromGlasses(Context context) {

	}


	@Override
	public boolean isGlassesConnected() {
		// Asks the Bluetooth service from ManagerFactory, so this answer follows the real link
		// even though the other getters are mocked.
		return (ManagerFactory.getBtService().getConnectionStatus() == AndroidBtRfClientChannel.eConnectionStatus.Connected);
	}

	@Override
	public BatteryState getBatteryState() {
		return batteryState;
	}

	@Override
	public BleDevicesState getBleDevicesState() {
		return bleDevicesState;
	}

	@Override
	public void setGlassesInformation(final SystemInformation glassesInformation) {

	}

	@Override
	public SystemInformation getGlassesInformation() {
		return null;
	}

	@Override
	public GpsState getGpsState() {
		return null;
	}

	@Override
	public RideState getRideState() {
		return rideState;
	}

	@Override
	public GlassesVersion getGlassesVersion() {
		// Built lazily on first call, because the version needs getContext(). Later calls return
		// the same object.
		if(glassesVersion == null){
			glassesVersion = new GlassesVersion(getContext(),"0.2.0-debug.683",null);
		}
		return glassesVersion;
	}


	@Override
	public String getTitle() {
		return "Glasses Manager";
	}

	@Override
	public boolean hasConfiguredGlasses() {
		return configuredGlasses;
	}

	@Override
	public void onGpsStateUpdated(final GpsState currentGpsState) {
		// Several state callbacks share this path. The incoming value is not stored; listeners
		// only get a generic update signal.
		notifySensorsChanged();
	}

	@Override
	public void onBatteryStateChanged(final BatteryState batteryState) {
		notifySensorsChanged();
	}
	
	private void notifySensorsChanged() {
		// Only listeners implementing GlassesApiUpdatedListener are told, and they get no payload,
		// so they must read the getters again.
		forEachOnMainThread(new Callback<GlassesManager.GlassesApiListener>() {
			@Override
			public void on(GlassesManager.GlassesApiListener listener) {
				if(listener instanceof GlassesManager.GlassesApiUpdatedListener) {
					((GlassesManager.GlassesApiUpdatedListener)listener).glassesApiUpdated();
				}
			}
		});
	}

	@Override
	public void onRideStateChanged(final RideState rideState) {
		// Stores the value but notifies nobody, unlike the other state callbacks.
		this.rideState = rideState;
	}

	@Override
	public void onGlassesSingleSensorChanged(final BleDeviceState bleDeviceState) {
		notifySensorsChanged();
	}

	@Override
	public void onGlassesSensorsChanged(final BleDevicesState glassesSensors) {
		notifySensorsChanged();
	}

	@Override
	public void onStorageStateChanged(final StorageState storageState) {
		notifySensorsChanged();
	}

	@Override
	public void requestWifiNetworks() {
		// The scan list reaches GlassesWifiStateChangedListener listeners after ANSWER_DELAY ms.
		backgroundHandler.postDelayed(new Runnable() {
			@Override
			public void run() {

				forEachOnMainThread(new Callback<GlassesManager.GlassesApiListener>() {
					@Override
					public void on(GlassesManager.GlassesApiListener listener) {
						if (listener instanceof GlassesManager.GlassesWifiStateChangedListener) {
							((GlassesManager.GlassesWifiStateChangedListener) listener).onWifiListReceived(wifiResults);
						}
					}
				});
			}
		}, ANSWER_DELAY);

		// Runs right away, so listeners get the current Wi-Fi state about a second before the scan
		// list.
		notifyWifiStateChanged();
	}

	private void notifyWifiStateChanged() {
		forEachOnMainThread(new Callback<GlassesManager.GlassesApiListener>() {
			@Override
			public void on(GlassesManager.GlassesApiListener listener) {
				if(listener instanceof GlassesManager.GlassesWifiStateChangedListener) {
					((GlassesManager.GlassesWifiStateChangedListener)listener).onWifiStateChanged(wifiState);
				}
			}
		});
	}

	@Override
	public void connectToWifi(final String ssid , String password) {
		backgroundHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The password is not checked; success depends only on allowWifiConnection at the
				// time this runnable runs, not when connect was requested.
				wifiState.isConnected = allowWifiConnection;
				wifiState.SSID = ssid;
				// Created here so the nested runnable below always has an object to write into.
				if (otaState == null) {
					otaState = new OtaState();
				}
				backgroundHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// About three seconds after the request in total (1000 + 2000 ms). The
						// outcome comes from MockOtaManager.isOtaSuccess: READY_TO_DOWNLOAD on
						// success, FAILED otherwise.
						otaState.serviceState =
								ManagerFactory.getMockService(MockOtaManager.class).isOtaSuccess() ?
										OtaState.ServiceState.READY_TO_DOWNLOAD : OtaState.ServiceState.FAILED;
						// Listeners are only told through the Wi-Fi state callback; no OTA state
						// callback fires here.
						notifyWifiStateChanged();
					}
				}, 2000);	// report the mocked OTA state a while after connecting
			}
		}, ANSWER_DELAY);
	}

	@Override
	public void disconnectWifi() {
		// Only the SSID is cleared. isConnected keeps its value and no listener is notified.
		if(wifiState != null){
			wifiState.SSID = null;
		}


	}

	@Override
	public WifiConnectionStatus getWifiConnectionStatus() {
		return wifiState;
	}

	@Override
	public void updateWifiState(final WifiConnectionStatus wifiStatus) {

	}
	
	@Override
	public List<MockAction> getActions() {
		// Each label is built from the state at call time. For example, with configuredGlasses
		// true the first label reads "set glasses configured as NOT configured".
		actionsList = new ArrayList<MockAction>();
		
		actionsList.add(new MockAction("set glasses configured as " + (configuredGlasses?"NOT" :"") + " configured", CustomDialog.Action.ActionType.NORMAL, new CustomDialog.DialogListener() {
			@Override
			public void buttonTapped(CustomDialog dialog, View view) {
				configuredGlasses = !configuredGlasses;
			}
		}));
		
		actionsList.add(new MockAction("set WIFI " + ((!wifiState.isConnected)? "" :"NOT" ) + " connected", CustomDialog.Action.ActionType.NORMAL, new CustomDialog.DialogListener() {
			@Override
			public void buttonTapped(CustomDialog dialog, View view) {
				if(wifiState.isConnected)
				{
					wifiState.isConnected = false;
					wifiState.SSID = null;									
				}
				else {
					wifiState.isConnected = true;									
					// Math.random() is in [0, 1), so with five results the index is 0 to 4.
					int randomWifiResultIndex = (int)(Math.random()*wifiResults.length);
					wifiState.SSID = wifiResults[randomWifiResultIndex].SSID;			
				}
				
				// Only this toggle notifies listeners; the other two just flip their flag.
				notifyWifiStateChanged();
			}
		}));
		actionsList.add(new MockAction("set WIFI connection to " + (allowWifiConnection?"Success" :"Fail" ) , CustomDialog.Action.ActionType.NORMAL, new CustomDialog.DialogListener() {
			@Override
			public void buttonTapped(CustomDialog dialog, View view) {
				allowWifiConnection =!allowWifiConnection;
			}
		}));
		
		return actionsList;
	}

	@Override
	public void onContextChanged() {
		
	}

	@Override
	public View getCustomView(final Context context) {
		return null;
	}

	@Override
	public void getWorkoutFromGlasses(final Context context, final String workout) {
		
	}

	@Override
	public void removeWorkoutFromGlasses(final Context context, final IWorkoutEntity workout) {
		
	}

	@Override
	public void uploadWorkoutToGlasses(final Context context, final IWorkoutEntity workout) {
		
	}

	@Override
	public OtaState getOtaState() {
        return otaState;
    }

    @Override
	public void requestOtaState() {
		// Sends whatever otaState holds, which may be null before connectToWifi or setOtaState has
		// set it.
		forEachOnMainThread(new Callback<GlassesManager.GlassesApiListener>() {
			@Override
			public void on(GlassesManager.GlassesApiListener listener) {
				if(listener instanceof GlassesManager.OtaStateChangedListener) {
					((GlassesManager.OtaStateChangedListener)listener).onOtaStateChanged(otaState);
				}
			}
		});
	}

	@Override
	public void updateAvailable(final GlassesVersion glassesVersion) {
		// Stored before notifying, so listeners that read getOtaGlassesVersionAvailable see the
		// same version they are passed.
		otaGlassesVersion = glassesVersion;

		forEachOnMainThread(new Callback<GlassesManager.GlassesApiListener>() {
			@Override
			public void on(GlassesManager.GlassesApiListener listener) {
				if(listener instanceof GlassesManager.GlassesVersionAvailableListener) {
					((GlassesManager.GlassesVersionAvailableListener)listener).updateAvailable(otaGlassesVersion);
				}
			}
		});
	}

	@Override
	public GlassesVersion getOtaGlassesVersionAvailable() {
		return otaGlassesVersion;
	}

	@Override
	public StorageState getStorageState() {
	    return storageState;
    }

    @Override
	public void sendEventToGlasses(IGlassesService glassesService, Event event, com.zalrafen.phone.ride.utils.Callback<Void> callback) {
		// Nothing is sent. The callback reports success at once on the calling thread, so a null
		// callback throws NullPointerException.
		callback.onSuccess(null);
	}

	@Override
    public void sendOtaDoneToGlasses() {
        // A delay of 0 means the done event is sent immediately, not scheduled.
        sendOtaDoneToGlasses(0);
    }

    @Override
    public void sendOtaDoneToGlasses(final int delayMillis) {
        // Drops any pending delayed send first, so repeated calls leave at most one scheduled
        // send.
        UIUtils.backgroundHandler.removeCallbacks(sendOtaDoneRunnable);
        if (otaState != null) {
            // No done event goes out while otaState is FINISHED or null.
            if ((otaState.serviceState == OtaState.ServiceState.FAILED) || (otaState.serviceState != OtaState.ServiceState.FINISHED)) {
                if (delayMillis == 0) {
                    PhoneLog.d(getContext(), "OTA", "MockGlassesManager 'done' to glasses", null);
                    OTARequestEvent evt = new OTARequestEvent(OTARequestEvent.OTAOperation.Done);
					ManagerFactory.getBtService().sendEventToGlasses(evt);
                } else {
                    // The runnable calls back here with 0, so the state check is made again when
                    // the delay ends.
                    UIUtils.backgroundHandler.postDelayed(sendOtaDoneRunnable, delayMillis);
                }
            }
        }
    }

    @Override
    public void setOtaState(OtaState otaState) {
        if (otaState != null) {
            // Logs only on the first state or when serviceState differs from the stored one.
            if ((this.otaState == null) || (otaState.serviceState != this.otaState.serviceState)) {
                PhoneLog.d(getContext(), TAG, "Ota state changed from: " +
                        (this.otaState != null ? this.otaState.serviceState : "N/A") +
                        " to " + otaState.serviceState, null);
            }
        }
        // Stored even when null, which stops a running countdown at its next tick.
        this.otaState = otaState;
        if (otaState != null) {
            if (otaState.serviceState == OtaState.ServiceState.INSTALLING
                    || otaState.serviceState == OtaState.ServiceState.DOWNLOADING) {
                // Each INSTALLING or DOWNLOADING update restarts the countdown from 5, even if one
                // is already running.
                startOtaInstallationCountdown();
            }
        }
        // Listeners are notified on every call, including repeats of the same state and null.
        forEachOnMainThread(new Callback<GlassesManager.GlassesApiListener>() {
            @Override
            public void on(GlassesManager.GlassesApiListener listener) {
                if(listener instanceof GlassesManager.OtaStateChangedListener) {
                    ((GlassesManager.OtaStateChangedListener)listener).onOtaStateChanged(otaState);
                }
            }
        });
    }

    @Override
    public int getOtaCountdownSeconds() {
        return otaCountdownSeconds;
    }

    private void startOtaInstallationCountdown() {
        otaCountdownSeconds = OTA_COUNTDOWN_TIMEOUT_SECONDS;
        // Removing any queued tick first keeps a single countdown chain running; without it, two
        // chains would each lower the value every second.
        backgroundHandler.removeCallbacks(otaCountdownRunnable);
        backgroundHandler.post(otaCountdownRunnable);

    }

    /**
     * Countdown chain. Each tick notifies listeners with the current value, decrements it, and
     * re-posts itself one second later. It only keeps running while otaState is non-null and its
     * state is INSTALLING or DOWNLOADING. Otherwise it stops without rescheduling, which
     * leaves otaCountdownSeconds at its last value.
     */
    public Runnable otaCountdownRunnable =
            new Runnable() {
                @Override
                public void run() {
                    boolean stillInstalling = (otaState != null) &&
                            ((otaState.serviceState == OtaState.ServiceState.INSTALLING) ||
                            (otaState.serviceState == OtaState.ServiceState.DOWNLOADING));
                    if ((otaState != null) && stillInstalling) {
                        forEachOnMainThread(new Callback<GlassesManager.GlassesApiListener>() {
                            @Override
                            public void on(GlassesManager.GlassesApiListener listener) {
                                if (listener instanceof GlassesManager.OtaStateChangedListener) {
                                    ((GlassesManager.OtaStateChangedListener) listener).onOtaInstallationCountdownChanged(otaCountdownSeconds);
                                }
                            }
                        });

                        otaCountdownSeconds--;
                        // Starting at 5, the ticks report 5, 4, 3, 2, 1, 0. After that the value
                        // stays at -1, and -1 is reported every second while the state persists.
                        if (otaCountdownSeconds < 0) {
                            otaCountdownSeconds = -1;
                        }
                        // Clears any other queued copy before re-posting, so the chain never
                        // doubles.
                        backgroundHandler.removeCallbacks(otaCountdownRunnable);
                        backgroundHandler.postDelayed(otaCountdownRunnable, 1000);
                    }
                }
            };

    /**
     * Posted by sendOtaDoneToGlasses with a delay. Running it repeats the state check and sends
     * immediately if still allowed.
     */
    public Runnable sendOtaDoneRunnable =
            new Runnable() {
                @Override
                public void run() {
                    sendOtaDoneToGlasses(0);
                }
            };

	@Override
	public AdjustmentState getAdjustmentState() {
		return null;
	}
}
