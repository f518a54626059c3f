package com.zalrafen.shared.events.fromGlasses;

/**
 * Contains information about the glasses' storage.
 */
public class StorageState 
{
	/**
	 * The total storage size in Bytes.
	 */
	public long totalSpaceBytes;
	
	/**
	 * The free storage remaining in Bytes.
	 */
	public long freeSpaceBytes;
	
	/**
	 * The used storage in Bytes.
	 */
	public long busySpaceBytes;
	
	/**
	 * The size of the maps in the glasses.
	 */
	public long mapsSizeKB;
	
	/**
	 * The size of the Music in the glasses.
	 */
	public long musicSizeKB;
	
	/**
	 * The size of the Movies in the glasses.
	 */
	public long moviesSizeKB;
	
	/**
	 * The size of the Pictures in the glasses.
	 */
	public long picturesSizeKB;	
	
	/**
	 * The size of the Rides in the glasses.
	 */
	public long ridesSizeKB;
		
	/**
	 * The size of the Routes in the glasses.
	 */
	public long routesSizeKB;
}
