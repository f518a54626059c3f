/*
 * Holds the glasses' current ride state. isRunning defaults to false and every text field to an
 * empty string, never null.
 */
package com.zalrafen.shared.events.fromGlasses;

/**
 * Contains the current glasses ride state.
 */
public class RideState 
{
	public boolean isRunning = false;
	public String routeId = "";
	public String routeName =  "";
	public String navigationType = "";
	public String screenName = "";
	public String modeName = "";
	public String trainingType = "";
}
