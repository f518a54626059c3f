/*
 * Simulates Bluetooth scanning, on/off state and device bonding, with no real radio. Timed steps
 * are posted on backgroundHandler, and listener events are delivered through forEachOnMainThread,
 * both from BaseManager. The debug actions from getActions change the public fields that drive the
 * simulation: device cap, enabled state and connection outcome. The constructor registers the
 * instance with ManagerFactory as an active mock manager.
 */
package com.zalrafen.phone.ride.managers.mocks;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.zalrafen.phone.ride.managers.BaseManager;
import com.zalrafen.phone.ride.managers.EvsBluetoothManager;
import com.zalrafen.phone.ride.managers.IEvsBluetoothManager;
import com.zalrafen.phone.ride.managers.ManagerFactory;
import com.zalrafen.phone.ride.widgets.CustomDialog;

import java.util.ArrayList;
import java.util.List;

public class MockBluetoothManager extends BaseManager<EvsBluetoothManager.BluetoothListener> implements IEvsBluetoothManager, IMockManager {

    //<editor-fold desc="Constant">
    public final static int FAILURE_TIMEOUT = 5000;
    //</editor-fold>

    //<editor-fold desc="Members">
    public boolean scanningBle;
    public boolean scanningRF;
    /**
     * Devices reported in the current scan. scanBleDevices clears this list. Its size gives each
     * new device a distinct name and address suffix.
     */
    public List<EvsBluetoothManager.BluetoothDeviceInfo> bluetoothDevicesList = new ArrayList<>();
    /**
     * Milliseconds left in the current scan. Each addBleDevice tick subtracts its interval from
     * this value.
     */
    public int scanningPeriod;
    /**
     * Cap on devices reported per scan. The debug actions set it to 0, 1, 4 or 10.
     */
    public int maxDevicesCount = 10;
    public boolean enabledState = true;
    /**
     * A nonzero value puts connections in failure mode, using this value as the delay between
     * steps. Zero means success mode.
     */
    public int connectionTimeout = FAILURE_TIMEOUT;
    /**
     * Device from the latest connectToDevice call, passed to every bond callback.
     */
    public EvsBluetoothManager.BluetoothDeviceInfo connectingDevice;
    /**
     * Counts the deviceBondDelayed reports already sent for the current attempt.
     */
    public int bondTimeoutCycles;
    //</editor-fold>

    //<editor-fold desc="Constructor">
    public MockBluetoothManager() {
        // Registration lets the debug UI find this manager and list its actions.
        ManagerFactory.addActiveMockManager(this);
    }
    //</editor-fold>

    //<editor-fold desc="Private Methods">
    private void addBleDevice(final int timeInterval) {
        // Each tick waits timeInterval, then deducts it from scanningPeriod. With cap 10 the
        // interval is 1200/11 = 109 ms. Ticks 1–10 add devices. Tick 11 leaves 1 ms but the list
        // is full. Tick 12 goes negative and ends the scan at about 1308 ms.
        backgroundHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scanningPeriod -= timeInterval;

                // Clearing scanningBle also ends the loop at the next tick.
                if (scanningPeriod > 0 && scanningBle) {
                    if (bluetoothDevicesList.size() < maxDevicesCount) {
                        // The name and address end with the current list size, so devices within
                        // one scan never collide.
                        final EvsBluetoothManager.BluetoothDeviceInfo device = new EvsBluetoothManager.BluetoothDeviceInfo
                                ("Zalrafen_123" + bluetoothDevicesList.size(),
                                        "f1:f1:f1:f1:f1:f1:f1:f" + bluetoothDevicesList.size(),
                                        3);
                        bluetoothDevicesList.add(device);

                        forEachOnMainThread(new Callback<EvsBluetoothManager.BluetoothListener>() {
                            @Override
                            public void on(EvsBluetoothManager.BluetoothListener l) {
                                if (l instanceof EvsBluetoothManager.BluetoothOperationListener) {
                                    ((EvsBluetoothManager.BluetoothOperationListener) l).deviceFound(device);
                                }
                            }
                        });

                    }
                    // The loop keeps ticking after the cap is reached, so the scan always lasts
                    // the whole period.
                    addBleDevice(timeInterval);
                } else {
                    // On timeout, the scan ends through stopBleScanning, which clears the flag and
                    // reports scanBleEnded.
                    forEachOnMainThread(new Callback<EvsBluetoothManager.BluetoothListener>() {
                        @Override
                        public void on(EvsBluetoothManager.BluetoothListener l) {
                            if (l instanceof EvsBluetoothManager.BluetoothOperationListener) {
                                stopBleScanning();
                            }
                        }
                    });
                }
            }
        }, timeInterval);
    }
    //</editor-fold>

    //<editor-fold desc="IMockManager Implementation">
    @Override
    public List<MockAction> getActions() {
        // Labels are computed from the current state when this runs, so each one names what a tap
        // will switch to.
        List<MockAction> actions = new ArrayList<>();

        actions.add(new MockAction("Set BLE scanning to " + (scanningBle ? "STOP" : "START"), CustomDialog.Action.ActionType.INFO, new CustomDialog.DialogListener() {
            @Override
            public void buttonTapped(CustomDialog dialog, View view) {
                if (scanningBle) {
                    stopBleScanning();
                } else {
                    scanBleDevices();
                }
            }
        }));

        // A new cap takes effect at the next scanBleDevices call, because the interval is derived
        // there.
        actions.add(new MockAction("0 devices", CustomDialog.Action.ActionType.INFO, new CustomDialog.DialogListener() {
            @Override
            public void buttonTapped(CustomDialog dialog, View view) {
                maxDevicesCount = 0;
            }
        }));

        actions.add(new MockAction("1 device", CustomDialog.Action.ActionType.INFO, new CustomDialog.DialogListener() {
            @Override
            public void buttonTapped(CustomDialog dialog, View view) {
                maxDevicesCount = 1;
            }
        }));

        actions.add(new MockAction("4 devices", CustomDialog.Action.ActionType.INFO, new CustomDialog.DialogListener() {
            @Override
            public void buttonTapped(CustomDialog dialog, View view) {
                maxDevicesCount = 4;
            }
        }));

        actions.add(new MockAction("10 devices", CustomDialog.Action.ActionType.INFO, new CustomDialog.DialogListener() {
            @Override
            public void buttonTapped(CustomDialog dialog, View view) {
                maxDevicesCount = 10;
            }
        }));

        // A nonzero timeout means failure mode, so the label offers SUCCESS.
        actions.add(new MockAction("Toggle connection to: " + (connectionTimeout != 0 ? "SUCCESS" : "FAILURE"), CustomDialog.Action.ActionType.INFO, new CustomDialog.DialogListener() {
            @Override
            public void buttonTapped(CustomDialog dialog, View view) {
                // Switches between 0 (success) and FAILURE_TIMEOUT (failure, 5000 ms per step).
                connectionTimeout = connectionTimeout != 0 ? 0 : FAILURE_TIMEOUT;
            }
        }));

        actions.add(new MockAction("Set bluetooth to: " + (enabledState ? "DISABLED" : "ENABLED"), CustomDialog.Action.ActionType.INFO, new CustomDialog.DialogListener() {
            @Override
            public void buttonTapped(CustomDialog dialog, View view) {
                setEnabled(!enabledState);
            }
        }));

        return actions;
    }

    @Override
    public View getCustomView(Context context) {
        TextView textView = new TextView(context);
        textView.setTextColor(Color.BLACK);
        // Nonzero connectionTimeout reads as "should FAIL", matching bondRunnable.
        textView.setText("Bluetooth enabledState is: " + enabledState + "\n" + "Number of devices: " + maxDevicesCount + "\n" + "Connection should " + (connectionTimeout != 0 ? "FAIL" : "SUCCESS"));
        return textView;
    }

    @Override
    public String getTitle() {
        return "Bluetooth Manager";
    }
    //</editor-fold>

    //<editor-fold desc="BaseManager Implementation">
    @Override
    public void onDestroy() {}

    @Override
    public void onContextChanged() {}

    @Override
    public void onPause() {
        // Only the resume flag is tracked. Pending scans and bond steps keep running.
        isResumed = false;
    }

    @Override
    public void onResume() {
        isResumed = true;
    }
    //</editor-fold>

    //<editor-fold desc="IEvsBluetoothManager Implementation">
    @Override
    public void connectToDevice(EvsBluetoothManager.BluetoothDeviceInfo device) {
        // Resetting the counter gives every attempt its own two delayed reports.
        bondTimeoutCycles = 0;
        connectingDevice = device;

        int timeout = connectionTimeout;
        // Success mode waits 2000 ms, or 7000 ms when slow animation is on.
        if (connectionTimeout == 0) {
            timeout = ManagerFactory.instance.isSlowAnimation() ? 3500 * 2 : 2000;
        }

        backgroundHandler.postDelayed(bondRunnable, timeout);
    }

    @Override
    public void disconnectBleDevices() {

    }

    @Override
    public boolean hasBondedGlasses() {
        return false;
    }

    @Override
    public boolean isBleScanInProgress() {
        return scanningBle;
    }

    @Override
    public boolean isBluetoothOn() {
        return enabledState;
    }

    @Override
    public void scanBleDevices() {
        // Setting the flag before the first tick is needed, since addBleDevice stops as soon as it
        // sees it false.
        scanningBle = true;
        bluetoothDevicesList.clear();
        scanningPeriod = 1200;
        // Dividing by count + 1 keeps the divisor nonzero. With cap 0 the single tick lands at
        // 1200 ms, reaches 0 and ends the scan with no devices.
        addBleDevice(scanningPeriod / (maxDevicesCount + 1));
    }

    @Override
    public void setEnabled(final boolean enabled) {
        // The state flips at once, so isBluetoothOn changes before listeners hear of it.
        enabledState = enabled;

        // Listeners receive bluetoothStateChanged 500 ms later.
        backgroundHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                forEachOnMainThread(new Callback<EvsBluetoothManager.BluetoothListener>() {
                    @Override
                    public void on(EvsBluetoothManager.BluetoothListener listener) {
                        if (listener instanceof EvsBluetoothManager.BluetoothStateListener) {
                            ((EvsBluetoothManager.BluetoothStateListener) listener).bluetoothStateChanged(enabled);
                        }
                    }
                });
            }
        }, 500);
    }

    @Override
    public void stopBleScanning() {
        // Clearing the flag first makes the next pending scan tick stop rather than add a device.
        scanningBle = false;

        forEachOnMainThread(new Callback<EvsBluetoothManager.BluetoothListener>() {
            @Override
            public void on(EvsBluetoothManager.BluetoothListener l) {
                if (l instanceof EvsBluetoothManager.BluetoothOperationListener) {
                    ((EvsBluetoothManager.BluetoothOperationListener) l).scanBleEnded();
                }
            }
        });
    }

    @Override
    public void resetDevices() {

    }
    //</editor-fold>

    //<editor-fold desc="Runnables">
    public Runnable bondRunnable = new Runnable() {
        // Each run either reports a delayed bond and re-posts itself, or reports the final
        // outcome. In failure mode with 5000 ms, it reports delayed bonds at 5 s and 10 s, then
        // deviceConnectionFailed at 15 s. In success mode, the first run reports deviceBonded at
        // once.
        @Override
        public void run() {
            forEachOnMainThread(new Callback<EvsBluetoothManager.BluetoothListener>() {
                @Override
                public void on(EvsBluetoothManager.BluetoothListener l) {
                    if (l instanceof EvsBluetoothManager.BluetoothOperationListener) {
                        // Report a delayed bond up to two times before failing the connection
                        if (bondTimeoutCycles < 2 && connectionTimeout != 0) {
                            bondTimeoutCycles++;

                            forEachOnMainThread(new Callback<EvsBluetoothManager.BluetoothListener>() {
                                @Override
                                public void on(EvsBluetoothManager.BluetoothListener l) {
                                    if (l instanceof EvsBluetoothManager.BluetoothOperationListener) {
                                        ((EvsBluetoothManager.BluetoothOperationListener) l).deviceBondDelayed(connectingDevice);
                                    }
                                }
                            });

                            // This branch is only reached with connectionTimeout nonzero, so the
                            // delay is connectionTimeout itself.
                            int timeout = connectionTimeout != 0 ? connectionTimeout : ManagerFactory.instance.isSlowAnimation() ? 3500 * 2 : 2000;
                            backgroundHandler.postDelayed(bondRunnable, timeout);
                        } else {
                            // In success mode the device is reported bonded, as the real manager does.
                            if(connectionTimeout != 0) {
                                ((EvsBluetoothManager.BluetoothOperationListener) l).deviceConnectionFailed(connectingDevice);
                            } else {
                                ((EvsBluetoothManager.BluetoothOperationListener) l).deviceBonded(connectingDevice);
                            }
                        }
                    }
                }
            });
        }
    };
    //</editor-fold>

}
