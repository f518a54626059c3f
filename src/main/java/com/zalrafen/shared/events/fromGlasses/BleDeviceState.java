package com.zalrafen.shared.events.fromGlasses;

import com.zalrafen.bluetooth.BleConfiguredDeviceInfo;
import com.zalrafen.bluetooth.DeviceType;

/**
 * POJO to hold the state of the bluetooth device
 */
public class BleDeviceState
{

    /**
     * Checks if the device is configured in the glasses
     */
    public boolean isConfigured = false;
    /**
     * The device connection state
     */
	public DeviceState state = DeviceState.DISCONNECTED;

    /**
     * The device type
     */
	public DeviceType type = DeviceType.Unknown;

    /**
     * The device name
     */
	public String name = "";

    /**
     * The Received Signal Strength Indication
     */
	public int RSSI = -1;

    /**
     * The device address
     */
	public String address = "";

	/**
	 * Defaults to UNKNOWN, which isBleIconType treats as a BLE icon type since only ANT returns
	 * false.
	 */
	public BleConfiguredDeviceInfo.ConfiguredDeviceType deviceClass = BleConfiguredDeviceInfo.ConfiguredDeviceType.UNKNOWN;

	/**
	 * Check if the device class is ant, and return false if it is
	 * @param aDeviceClass The device class
	 * @return false if ant, true otherwise
	 */
	public static boolean checkIfBleIconType(BleConfiguredDeviceInfo.ConfiguredDeviceType aDeviceClass)
	{
		return aDeviceClass != BleConfiguredDeviceInfo.ConfiguredDeviceType.ANT;
	}

	/**
	 * True for every device class except ANT.
	 */
	public boolean isBleIconType()
	{
		return checkIfBleIconType(deviceClass);
	}

    /**
     * The device state enum
     */
	public enum DeviceState
	{
        /**
         * Disconnected
         */
        DISCONNECTED,
        /**
         * Connecting
         */
        CONNECTING,
        /**
         * Connected
         */
        CONNECTED,
        /**
         * Disabled
         */
        DISABLED
	}
}
