/*
 * Watches incoming SMS while ActivationCodeActivity waits for its code. A found code goes into the
 * activity's code field and is verified.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.telnono.R;
import com.telnono.frontend.gui.registration.ActivationCodeActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Takes the code out of an incoming verification SMS and verifies it, once. */
public class SmsReceiver extends BroadcastReceiver {
    private final ActivationCodeActivity activity;

    public SmsReceiver(ActivationCodeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!"android.provider.Telephony.SMS_RECEIVED".equals(intent.getAction())) return;
        // The code stands where sms_verification_message has %%%.
        String template = context.getString(R.string.sms_verification_message);
        // The template's text before %%% is matched literally, followed by digits. With "Your code
        // is %%%", the body "Your code is 4821" yields 4821. The template must contain %%%.
        Pattern pattern = Pattern.compile(Pattern.quote(template.substring(0, template.indexOf("%%%"))) + "(\\d+)");
        for (SmsMessage message : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
            Matcher matcher = pattern.matcher(message.getMessageBody());
            if (!matcher.find()) continue;
            // The verified check and the verify run under the lock ActivationCodeActivity hands
            // out, so they do not interleave with its other holders.
            synchronized (ActivationCodeActivity.getSharedLock()) {
                if (!ActivationCodeActivity.isVerified(activity)) {
                    ActivationCodeActivity.getCodeInput(activity).setText(matcher.group(1));
                    activity.verifyActivationCode(null);
                }
            }
        }
    }
}
