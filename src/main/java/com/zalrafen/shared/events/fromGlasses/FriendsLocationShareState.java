package com.zalrafen.shared.events.fromGlasses;

/**
 * Contains the state of the friends location share mode in the glasses
 */
public class FriendsLocationShareState 
{

	/**
	 * The current friends location share mode
	 */
	public LocationShareMode mode = LocationShareMode.OFF;
	
	/**
	 * Constant order matters if ordinals are sent; new modes should go at the end.
	 */
	public enum LocationShareMode {
		
		/**
		 * Location sharing is off
		 */
		OFF, 
		
		/**
		 * High accuracy mode
		 */
		HIGH_ACCURACY,
		
		/**
		 * Low accuracy mode
		 */
		LOW_ACCURACY,
	}
}
