package de.melverel.diagnostics.utils.network;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsMessage;

/**
 * SMS helpers.
 */
public class SMSUtils {

    /**
     * Reads the messages carried by an android.provider.Telephony.SMS_RECEIVED intent.
     *
     * @return the messages, an empty array if the intent carries none
     */
    public static SmsMessage[] getSmsMessagesFromIntent(Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
            return messages != null ? messages : new SmsMessage[0];
        }

        Bundle extras = intent.getExtras();
        Object[] pdus = extras != null ? (Object[]) extras.get("pdus") : null;
        if (pdus == null)
            return new SmsMessage[0];
        SmsMessage[] messages = new SmsMessage[pdus.length];
        for (int i = 0; i < pdus.length; i++)
            messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
        return messages;
    }
}
