/*
 * String constants shared across the program: identifiers named as intents, package names of
 * several apps, and keys for phone state, hands-free state, configuration requests and display
 * configuration. The class holds only static final fields and no behaviour, so callers compare or
 * pass these exact strings.
 */
package com.zalrafen.shared.data;

public class SharedConstants {
    public static final String INTENT_PHONE_TIMEOUT = "com.zalrafen.phone.connection.timeout";
    public static final String INTENT_WIFI_STATE_REFRESH = "com.zalrafen.shared.wifi.state.refresh";
    public static final String INTENT_IOS_NOTIFICATIONS = "EVS.IOS.NOTIFICATIONS.STATE";
    public static final String INTENT_MFI_COMMAND = "INT_MFI_ACTION";
    public static final String INTENT_OTA_COMMAND = "ota.command.intent";


    /**
     * Holds null rather than a package name, so any code receiving this value must accept a null
     * package.
     */
    public static final String PACKAGE_ANY = null;
    public static final String PHONE_PACKAGE_NAME = "com.zalrafen.phone";
    public static final String RUN_PACKAGE_NAME = "com.zalrafen.run";
    public static final String RIDE_PACKAGE_NAME = "com.zalrafen.cyclingtrainer";
    public static final String HFP_PACKAGE_NAME = "com.zalrafen.hfp";

    public static final String PHONE_TO_GLASSES_STATE = "com.zalrafen.phone.state";

    public static final String HFP_STATE_UPDATE = "INT_HFP_STATE_UPDATE";
    public static final String INT_CONFIG_UPDATE_REQUEST_SYS = "INT_CONFIG_UPDATE_REQUEST_SYS";

    public static final String DISPLAY_CONFIG_STATE = "com.zalrafen.display.configuration";

}
