package com.zalrafen.shared.events.fromGlasses;

/**
 * Contains the state of adjustments (volume/brightness/position)
 */
public class AdjustmentState 
{

	/**
	 * The current volume.
	 */
	public float volume = 0.0f;

	/**
	 * The current brightness.
	 */
	public float brightness = 0.0f;

	/**
	 * The current posXYZ.
	 */
	public String posXYZ = "";
}
