package com.zalrafen.shared.events.fromGlasses;

/**
 * Contains the state of the OTA update service in the glasses. 
 */
public class OtaState 
{
	
	/**
	 * The percentage of the OTA update service.
	 */
	public int precentage = -1;
	
	/**
	 * The message.
	 */
	public String otaMessage = "";
	
	/**
	 * The version.
	 */
	public String version = "";
	
	/**
	 * The current state of the OTA.
	 */
	public ServiceState serviceState = ServiceState.IDLE;

	/**
	 * States appear in update order; FAILED and FINISHED are final.
	 */
	public enum ServiceState {
        /**
         * Idle state.
         */
        IDLE, 
        
        /**
         * Ready to download.
         */
        READY_TO_DOWNLOAD, 

        /**
         * Downloading.
         */
        DOWNLOADING,
        
        /**
         * Ready to install.
         */
        READY_TO_INSTALL,
        
        /**
         * Installing.
         */
        INSTALLING,

        /**
         * Failed update.
         */
        FAILED,
        
        /**
         * Finished update.
         */
        FINISHED
    }

    /**
     * The percentage is printed only while DOWNLOADING or INSTALLING, since in other states it is
     * not a live progress value.
     */
    @Override
    public String toString() {
        return "OtaState {" +
                "serviceState=" + serviceState +
                ((serviceState == ServiceState.INSTALLING || serviceState == ServiceState.DOWNLOADING) ? (", percentage=" + precentage) : "") +
                ", otaMessage='" + otaMessage + '\'' +
                ", version='" + version + '\'' +
                '}';
    }
}
