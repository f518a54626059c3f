package com.zalrafen.shared.events.fromGlasses;

/**
 * POJO to hold the state of the camera
 */
public class CameraState 
{

	/**
	 * The current camera state
	 */
	public CameraMode mode = CameraMode.OFF;
	
	/**
	 * Busy flag kept apart from mode, so the camera can be busy while mode is any value.
	 */
	public boolean isBusy = false;

	/**
	 * Constant order matters if ordinals are sent; new modes should go at the end.
	 */
	public enum CameraMode {
        /**
         * Camera is off.
         */
        OFF,

        /**
		 * Video mode.
		 */
		VIDEO,

		/**
		 * Camera mode.
		 */
		CAMERA

    }
}
