package com.zalrafen.shared.events.fromGlasses;

/**
 * Contains the state of the glasses' battery.
 */
public class BatteryState 
{

	/**
	 * The current battery load percentage.
	 */
	public int precentage = -1;
	
	/**
	 * Determines whether the battery is charging.
	 */
	public boolean isCharging = false;
}
