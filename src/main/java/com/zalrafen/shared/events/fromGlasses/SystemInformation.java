package com.zalrafen.shared.events.fromGlasses;

/**
 * Basic information about the glasses
 */
public class SystemInformation 
{

	/**
	 * The glasses software version.
	 */
	public String version = "";
	
	/**
	 * The glasses name.
	 */
	public String glassesName = "";

	/**
	 * The current available storage.
	 */
	public Float availableStorageBytes = 0.0f;
	
	/**
	 * The negotiated bluetooth mtu.
	 */
	public int mtu = 0;

	/**
	 * The serial number of the glasses.
	 */
	public String serial = "";

	/**
	 * The hardware type.
	 */
	public String hardwareType = "";

}
