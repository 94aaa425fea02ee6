/*
 * Sends an SMS by calling a cloud function with the destination, the text and a nonce. It returns
 * true once the call is queued, and the real outcome reaches the EventReporter through
 * SmsSendCallback.
 */
package unnamed;

import android.content.Context;

import com.parse.ParseCloud;

import java.util.HashMap;

public class ParseSmsSender implements SmsSender {

	@Override
	public boolean sendSms(Context context, EventReporter callback, String number, String text) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("sendto", number);
		params.put("secrettoken", text);
		params.put("nonce", CloudUtils.getNonce(context));

		ParseCloud.callFunctionInBackground("twiliosendsms", params, new SmsSendCallback(this, callback, context, number));
		return true;
	}
}
