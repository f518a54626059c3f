package com.zalrafen.shared.events.fromGlasses;

/**
 * POJO to hold the states of all the bluetooth devices
 */
public class BleDevicesState
{

	/**
	 * The device states
	 */
	public BleDeviceState[] devices;
}
