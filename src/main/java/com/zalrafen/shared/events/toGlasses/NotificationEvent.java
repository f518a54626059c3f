/*
 * Carries a phone notification to the glasses: a sender app label, the main message, an optional
 * From line and sub-message, and a creation time in epoch milliseconds. Two static tables sort a
 * package or bundle name into a SenderApp value through getSenderApp, which tries an exact match
 * before substring hints. The two-argument constructor stamps the current time; the no-argument
 * one leaves time at zero, so getTime then returns the epoch.
 */
package com.zalrafen.shared.events.toGlasses;

import com.zalrafen.utilities.Keep;

import java.util.Date;
import java.util.HashMap;

public class NotificationEvent extends Event {

    /**
     * mSenderApp is a free-form string taken from the constructor, not a SenderApp value; the
     * static getSenderApp(String) produces the enum separately.
     */
    public String mSenderApp, message;
    public String mFrom;
    public String mSubMessage;
    /**
     * Creation time in milliseconds since the epoch, as returned by Date.getTime().
     */
    public long time;

    @Keep
    @SuppressWarnings("unused")
    public NotificationEvent() {
        super();
    }

    public String getFrom()     { return mFrom; }
    public String getMessage()  { return message; }
    public String getSenderApp(){ return mSenderApp; }
    public String getSubMessage() { return mSubMessage; }
    /**
     * Builds a new Date from the stored milliseconds on each call, so changing the returned Date
     * does not alter the event.
     */
    public Date getTime()       { return new Date(time); }

    /**
     * If glasses need to show more than one line
     * @param from - "From" line
     * @param subMessage - miscellaneous message to show
     */
    public void setMessageInfo(String from, String subMessage)
    {
        mFrom = from;
        mSubMessage = subMessage;
    }

    public String toString()
    {
        return mSenderApp.toString() + ": " + message + ", " + mFrom + ", " + mSubMessage;
    }

    public enum SenderApp {
        Unknown,
        Sms,
        Facebook,
        Twitter,
        Email,
        Whatsapp,
        Instagram,
        Calendar,
        /**
         * Disabled marks sources to be ignored; in the exact table, two entries map to it.
         */
        Disabled
    }
    
    /** Known packages and the sender app they map to */
    public static HashMap<String,SenderApp> sAllowedPackages;
    /**
     * Lowercase substrings tried only when no exact key matches. HashMap iteration order is
     * unspecified, so a name holding two hints, such as both "facebook" and "mail", may map to
     * either.
     */
    public static HashMap<String,SenderApp> sAllowedPackagesHints;

    static {
        sAllowedPackages = new HashMap<>();
        sAllowedPackages.put("com.android.mms", SenderApp.Sms);
        sAllowedPackages.put("com.google.android.gm", SenderApp.Email);
        sAllowedPackages.put("com.whatsapp", SenderApp.Whatsapp);
        sAllowedPackages.put("com.yahoo.mobile.client.android.mail", SenderApp.Email);
        sAllowedPackages.put("com.facebook.orca", SenderApp.Facebook);
        sAllowedPackages.put("com.facebook.katana", SenderApp.Facebook);
        sAllowedPackages.put("com.htc.android.mail", SenderApp.Email);
        // iOS:
        sAllowedPackages.put("com.apple.mobilemail", SenderApp.Email);
        sAllowedPackages.put("com.google.inbox", SenderApp.Email);
        sAllowedPackages.put("com.google.Gmail", SenderApp.Email);

        sAllowedPackages.put("com.apple.mobilecal", SenderApp.Calendar);
        sAllowedPackages.put("com.atebits.Tweetie2", SenderApp.Twitter);
        sAllowedPackages.put("am.sunrise.ios", SenderApp.Calendar);

        sAllowedPackages.put("com.apple.reminders", SenderApp.Calendar);

        sAllowedPackages.put("com.apple.MobileSMS", SenderApp.Sms);
        sAllowedPackages.put("com.apple.mobilephone", SenderApp.Disabled);//black list
        sAllowedPackages.put("com.zalrafen.smartglasses.raptor", SenderApp.Disabled); //ignore myself

        sAllowedPackagesHints = new HashMap<>();
        sAllowedPackagesHints.put("facebook",  SenderApp.Facebook);
        sAllowedPackagesHints.put("whatsapp", SenderApp.Whatsapp);
        sAllowedPackagesHints.put("mms", SenderApp.Sms);
        sAllowedPackagesHints.put("sms", SenderApp.Sms);
        sAllowedPackagesHints.put("mail", SenderApp.Email);
        sAllowedPackagesHints.put("instagram", SenderApp.Instagram);
        sAllowedPackagesHints.put("messaging", SenderApp.Sms);
    }


    /**
     * Null or blank input yields Unknown. The exact lookup is case-sensitive and wins outright:
     * "com.apple.mobilephone" returns Disabled without trying any hints. Otherwise the name is
     * lowercased and scanned for hints: "org.example.MyMail" becomes "org.example.mymail",
     * contains "mail", and returns Email. A name that matches no hint returns Unknown.
     */
    public static SenderApp getSenderApp(String packageName)
    {
        if(packageName == null || packageName.trim().isEmpty())
            return SenderApp.Unknown;

        SenderApp app = sAllowedPackages.containsKey(packageName) ? sAllowedPackages.get(packageName) : null;
        if(app == null)
        {

            //checking for hints:
            String packageName2 = packageName.toLowerCase();
            for(String hint: sAllowedPackagesHints.keySet())
            {
                if(packageName2.contains(hint))
                {
                    app = sAllowedPackagesHints.get(hint);
                    break;
                }
            }

            if(app == null)
                app = SenderApp.Unknown;
        }
        return app;
     }

    /**
     * Basic constructor.
     */
    public NotificationEvent(String senderApp, String message)
    {
        // The From line and sub-message stay null until setMessageInfo is called.
        mSenderApp = senderApp;
        time = new Date().getTime();
        this.message = message;
    }

}
