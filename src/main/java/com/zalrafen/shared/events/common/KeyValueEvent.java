package com.zalrafen.shared.events.common;

import com.zalrafen.shared.data.SharedConstants;
import com.zalrafen.shared.events.toGlasses.Event;
import com.zalrafen.shared.utils.SimpleGSON;

/**
 * A general event used for inter app communication.
 */
public class KeyValueEvent extends Event
{

    // the key of the event
    @SimpleGSON.NameOverride("k")
    public String mKey = null;

    // the value of the event.
    // Can be null, for example, in a use case where we only marking the fact we performed an action, without extra data.
    @SimpleGSON.NameOverride("v")
    public String mValue = null;

    // the binary value of the event
    @SimpleGSON.NameOverride("b")
    public byte[] mBinValue = null;

    // the intent action
    @SimpleGSON.NameOverride("i")
    public String mIntentAction = "";

    // the permission to the event target
    @SimpleGSON.NameOverride("p")
    public String mPermission = null;

    // the event target
    @SimpleGSON.NameOverride("t")
    public String mTargetPackage = null;

    /**
     * No-arg constructor used when building the event from JSON; mIntentAction stays "" and the
     * other fields stay null.
     */
    public KeyValueEvent() {
        super();
    }

    /**
     * Instantiate a new key value event with full parameters
     * @param intentAction The intent action
     * @param key The key of the event
     * @param value The value of the event
     * @param permission The permission of the event
     * @param targetPackage The target package of the event
     */
    public KeyValueEvent(String intentAction, String key, String value, String permission, String targetPackage) {
        // Only mValue is set here, so mBinValue stays null; the binary constructor does the
        // reverse, and an event never carries both from a constructor.
        super();
        mKey = key;
        mValue = value;
        mIntentAction = intentAction;
        mPermission = permission;
        mTargetPackage = targetPackage;
    }

    /**
     * Instantiate a new key value event with full parameters
     * @param intentAction The intent action
     * @param key The key of the event
     * @param binValue The value of the event
     * @param permission The permission of the event
     * @param targetPackage The target package of the event
     */
    public KeyValueEvent(String intentAction, String key, byte[] binValue, String permission, String targetPackage) {
        // Stores the caller's array reference in mBinValue, so later changes to that array by the
        // caller show in the event.
        super();
        mKey = key;
        mBinValue = binValue;
        mIntentAction = intentAction;
        mPermission = permission;
        mTargetPackage = targetPackage;
    }

    /**
     * Instantiate a new key value event with basic parameters
     * @param intentAction The intent action
     * @param key The key of the event
     * @param value The value of the event
     */
    public KeyValueEvent(String intentAction, String key, String value) {
        // Basic form: an empty permission and SharedConstants.PACKAGE_ANY as target.
        this(intentAction, key, value, "", SharedConstants.PACKAGE_ANY);
    }

    /**
     * Instantiate a new key value event with basic parameters
     * @param intentAction The intent action
     * @param key The key of the event
     * @param value The value of the event
     * @param targetPackage The target package of the event
     */
    public KeyValueEvent(String intentAction, String key, String value, String targetPackage){
        // Same as the basic form but with an explicit target and still an empty permission.
        this(intentAction, key, value, "", targetPackage);
    }
}
