package com.zalrafen.shared.events.fromGlasses;

/**
 * Contains the counts of media files.
 */
public class FilesCountState 
{
	
	/**
	 * The amount of new videos.
	 */
	public short newSocialVideos;
	
	/**
	 * The amount of new images.
	 */
	public short newImages;
	
	/**
	 * The amount of downloaded videos.
	 */
	public short downloadedVideos;
	
	/**
	 * The amount of downloaded images.
	 */
	public short downloadedImages;
	
	/**
	 * The amount of downloaded HD videos.
	 */
	public short hdVideos;
}
