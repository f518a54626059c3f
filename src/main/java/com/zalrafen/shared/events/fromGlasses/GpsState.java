package com.zalrafen.shared.events.fromGlasses;

/**
 * Contains the state of the glasses GPS mode.
 */
public class GpsState 
{

	/**
	 * The current GPS mode
	 */
	public GpsMode mode = GpsMode.OFF;
	
	/**
	 * Constant order matters if ordinals are sent; new modes should go at the end.
	 */
	public enum GpsMode {
		
		/**
		 * Automatic mode.
		 */
		AUTO, 
		
		/**
		 * Force mobile phone GPS mode.
		 */
		FORCE_PHONE,
		
		/**
		 * Force glasses GPS mode.
		 */
		FORCE_GLASSES,

		/**
		 * Off mode.
		 */
		OFF,
	}
}
