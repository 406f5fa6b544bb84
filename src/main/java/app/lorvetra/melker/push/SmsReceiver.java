/*
 * Turns the platform's SMS broadcast into an event local to the app: the message parts are rebuilt
 * from the intent and scanned in order.
 */
package app.lorvetra.melker.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds a 4-digit code in an incoming SMS and hands it to MainWeb as OTP_RECEIVED, extra "otp".
 */
public class SmsReceiver extends BroadcastReceiver {
    /**
     * The word boundaries keep the four digits from being part of a longer number: "12345" gives
     * no match, while "Code: 4821" gives 4821.
     */
    private static final Pattern CODE = Pattern.compile("\\b\\d{4}\\b");

    @Override
    public void onReceive(Context context, Intent intent) {
        for (SmsMessage message : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
            Matcher matcher = CODE.matcher(message.getMessageBody());
            if (matcher.find()) {
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("OTP_RECEIVED").putExtra("otp", matcher.group()));
                // Only the first code found across all parts is sent; the scan stops there.
                return;
            }
        }
    }
}
