/*
 * Receives incoming SMS broadcasts and decodes each PDU in the extras. When a message body
 * contains six consecutive digits, those digits are sent to the glasses as a "new message"
 * notification under the SMS package name, with the full body as ticker. Messages without such a
 * run are not forwarded.
 */
package com.zalrafen.phone.ride.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.zalrafen.phone.ride.bt.service.AndroidBtManagerService;
import com.zalrafen.phone.ride.managers.PhoneLog;
import com.zalrafen.shared.events.toGlasses.NotificationEvent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmsBroadcastReceiver extends BroadcastReceiver {

    /**
     * find() returns the earliest run of six digits anywhere in the body, for example "123456"
     * from "Code 123456 expires".
     */
    public Pattern p = Pattern.compile("(|^)\\d{6}");

    /**
     * Unlike the listener service, the message info here is the title and the full body, while the
     * event content is only the matched digits.
     */
    private void postNotificationToGlasses(Context context, String packageName, String title, String text, String ticker) {



        NotificationEvent nEvent = new NotificationEvent(packageName , text);
        nEvent.setMessageInfo(title, ticker);
        AndroidBtManagerService.sendMessageToGlasses(context, nEvent);
    }

    public SmsBroadcastReceiver() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Bundle b = intent.getExtras();
        Object[] pdus = (Object[]) b.get("pdus");
        // A missing pdus extra becomes an empty array, so the loop does nothing.
        if (pdus == null)
            pdus = new Object[]{};
        for (int i = 0; i < pdus.length; i++) {
            SmsMessage sms = SmsMessage.createFromPdu((byte[]) pdus[i]);
            String phone = sms.getDisplayOriginatingAddress();
            String name = sms.getDisplayOriginatingAddress();
            String tickerText = sms.getMessageBody();
            try {
                Matcher m = p.matcher(tickerText);
                if (m.find()) {
                    // group(0) is the whole match, which is just the six digits because the
                    // leading group matches empty.
                    String message = m.group(0);
                    // Reusing the SMS app's package name makes the glasses receive it like an SMS
                    // notification.
                    postNotificationToGlasses(context, "com.android.mms", "new message", message, tickerText);
                    PhoneLog.i(context, "Notifications", "Posting sms to glasses");
                }
            } catch (Exception ex) {
                //probably will not happen
            }
        }
    }
}
