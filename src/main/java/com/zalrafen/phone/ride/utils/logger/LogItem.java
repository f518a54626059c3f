/*
 * Defines a Parcelable log record holding a severity, a timestamp, a category, a subcategory, a
 * sender and details, which callers build and broadcast inside their own package as an Intent
 * extra through send. Every constructor except the Parcel one funnels into the five-argument
 * constructor, whose setters apply defaults: the current time, and "Misc" for a missing category.
 * writeToParcel and the Parcel constructor must keep the same field order, with each nullable
 * string preceded by a presence byte. The public fields carry SimpleGSON.NameOverride annotations
 * giving names such as "Severity" and "Time".
 */
package com.zalrafen.phone.ride.utils.logger;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.zalrafen.shared.utils.SimpleGSON;

import java.util.Date;

public class LogItem implements Parcelable
{
    /**
     * Severity travels through parcels as its ordinal, so reordering or inserting constants
     * changes how parcels written earlier decode.
     */
    public enum Severity
    {
        DEBUG, INFO, WARN, ERROR
    }

    /**
     * Yields INFO severity, the Misc category, the current time, and null subcategory, sender and
     * details.
     */
    public LogItem()
    {
        this(Severity.INFO, CATEGORY_MISC, null, null, null);
    }

    /**
     * Details are the message, a space, then the stack trace; a null message becomes the text
     * "null" through string concatenation. The throwable must be non-null because getMessage is
     * called on it.
     */
    public LogItem(Throwable throwable, String senderComponentName)
    {
        this(Severity.ERROR, CATEGORY_EXCEPTIONS, "EXCEPTION", senderComponentName, throwable.getMessage() + " " +
                Log.getStackTraceString(throwable));
    }

    public LogItem(String category, String subcategory, String sender, String details)
    {
        this(Severity.INFO, category, subcategory, sender, details);
    }

    /**
     * The category goes through setCategory, so a null or empty category is stored as
     * CATEGORY_MISC.
     */
    public LogItem(Severity severity, String category, String subcategory, String sender, String details)
    {
        setSeverity(severity);
        setTime(new Date(System.currentTimeMillis()));
        setSender(sender);
        setCategory(category);
        setSubCategory(subcategory);
        setDetails(details);
    }

    /**
     * Reads in exactly the order writeToParcel writes: severity ordinal, time, then four
     * flag-prefixed strings. Any flag other than 1 leaves the field null.
     */
    public LogItem(Parcel p)
    {
        // An ordinal outside the enum's range throws ArrayIndexOutOfBoundsException.
        setSeverity(Severity.values()[p.readInt()]);
        // Goes through setTime(long), so a zero or negative time is replaced by the receiver's
        // current time.
        setTime(p.readLong());

        if (p.readByte() == 1) mCategory = p.readString();
        if (p.readByte() == 1) mSubCategory = p.readString();
        if (p.readByte() == 1) mSender = p.readString();
        if (p.readByte() == 1) mDetails = p.readString();
    }

    public static final Creator<LogItem> CREATOR = new Creator<LogItem>()
    {
        @Override public LogItem createFromParcel(Parcel in) { return new LogItem(in); }
        @Override public LogItem[] newArray(int size) { return new LogItem[size]; }
    };

    @Override public int describeContents() { return 0; }

    @Override public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(getSeverity().ordinal());
        dest.writeLong(mTime);


        // The presence byte lets the reader tell null from a string, since the four strings are
        // otherwise written back to back.
        if (mCategory == null) dest.writeByte((byte)0);
        else
        {
            dest.writeByte((byte)1);
            dest.writeString(mCategory);
        }

        if (mSubCategory == null) dest.writeByte((byte)0);
        else
        {
            dest.writeByte((byte)1);
            dest.writeString(mSubCategory);
        }

        if (mSender == null) dest.writeByte((byte)0);
        else
        {
            dest.writeByte((byte)1);
            dest.writeString(mSender);
        }

        if (mDetails == null) dest.writeByte((byte)0);
        else
        {
            dest.writeByte((byte)1);
            dest.writeString(mDetails);
        }
    }

    public void setSeverity(Severity severity) { this.mSeverity = severity; }

    public Severity getSeverity()
    {
        return mSeverity;
    }

    public void setTime(long time)
    {
        // For example, setTime(0) or setTime(-5) both store System.currentTimeMillis().
        this.mTime = time > 0 ? time : System.currentTimeMillis();
    }

    public void setTime(Date date)
    {
        // The date must be non-null, since getTime is called on it.
        setTime(date.getTime());
    }

    public long getTime()
    {
        return mTime;
    }

    public void setSender(String sender)
    {
        this.mSender = sender;
    }

    public String getSender() { return mSender; }



    public void setCategory(String category)
    {
        // For example, setCategory("") and setCategory(null) both store "Misc".
        this.mCategory = (category == null || category.isEmpty()) ? CATEGORY_MISC : category;
    }

    public String getCategory() { return mCategory; }

    public String getSubCategory() {
        return mSubCategory;
    }

    public void setSubCategory(String subCategory) {
        this.mSubCategory = subCategory;
    }

    public String getDetails() { return mDetails; }

    public void setDetails(String details)
    {
        mDetails = details;
    }

    @Override
    public String toString()
    {
        // Time and sender are left out of this text.
        return "LogItem{mSeverity=" + mSeverity +
                ", mCategory='" + mCategory + '\'' +
                ", mSubCategory='" + mSubCategory + '\'' +
                ", mDetails='" + mDetails + '\'' +
                '}';
    }

    public void send(Context context)
    {
        send(context, this);
    }

    /**
     * With a context, builds an ERROR item in the Exceptions category whose sender is the package
     * name; without one, only writes to logcat.
     */
    public static void send(Context context, Throwable t)
    {
        if (context != null)
            new LogItem(t, context.getPackageName()).send(context);
        else Log.d(TAG, "Cannot log to db missing context");
    }

    /**
     * setPackage limits delivery to receivers in the sending app, which find the item under
     * INTENT_EXTRA_LOG_ITEM. A null context or item is logged to logcat and dropped.
     */
    public static void send(Context context, LogItem logItem)
    {
        if (context == null || logItem == null)
        {
            Log.d(TAG, "Cannot log to db missing context or null item.");
            return;
        }
        Intent intent = new Intent(INTENT_LOG_ITEM);
        intent.putExtra(INTENT_EXTRA_LOG_ITEM, logItem);
        intent.setPackage(context.getPackageName());

        context.sendBroadcast(intent);
    }

    /**
     * Builds a DEBUG item in the App category with the tag as its subcategory. The context must be
     * non-null, because getPackageName is called before send's null check.
     */
    public static void Log(Context context, String tag, String msg)
    {
        new LogItem(LogItem.Severity.DEBUG, LogItem.CATEGORY_APP, tag, context.getPackageName(), msg).send(context);
    }

    @SimpleGSON.NameOverride("Severity")
    public Severity mSeverity;
    @SimpleGSON.NameOverride("Time")
    public long mTime;
    @SimpleGSON.NameOverride("Category")
    public String mCategory;
    @SimpleGSON.NameOverride("SubCategory")
    public String mSubCategory;
    @SimpleGSON.NameOverride("Sender")
    public String mSender;
    @SimpleGSON.NameOverride("Details")
    public String mDetails;

    public static final String TAG = "LogItem";
    public static String INTENT_EXTRA_LOG_ITEM = "evs.intent.extra.logitem";
    public static String INTENT_LOG_ITEM = "evs.intent.logitem";

    public static final String CATEGORY_MISC = "Misc";
    public static final String CATEGORY_APP = "App";
    public static final String CATEGORY_LOCATION = "Location";
    public static final String CATEGORY_BATTERY = "Battery";
    public static final String CATEGORY_SENSORS = "Sensors";
    public static final String CATEGORY_TRAFFIC = "Traffic";
    public static final String CATEGORY_NOTIFICATIONS = "Notifications";
    public static final String CATEGORY_EXCEPTIONS = "Exceptions";
    public static final String CATEGORY_POWER = "Power";
    public static final String CATEGORY_OS = "OS";
    public static final String CATEGORY_FRIENDS = "Friends";
    public static final String CATEGORY_WIDGET = "AppWidget";
    public static final String CATEGORY_CAMERA = "Camera";
    public static final String CATEGORY_RIDE_SYNC = "RidesSync";
    public static final String CATEGORY_THUMBNAILS = "Thumbnails";
    public static final String CATEGORY_DATABASE = "Database";
    public static final String CATEGORY_NETWORK = "Network";
    public static final String CATEGORY_MEDIA = "Network_Media";
    public static final String CATEGORY_COMM = "Communication";
    public static final String CATEGORY_LIFECYCLE = "AppLifecycle";
    public static final String CATEGORY_SETUP = "InitialSetup";
    public static final String CATEGORY_MEDIA_VIEWER = "MediaViewer";
    public static final String CATEGORY_COMM_SERVER = "CommunicationServer";
    public static final String CATEGORY_LOGIN = "login";
    public static final String CATEGORY_OTA = "OTA";
}
