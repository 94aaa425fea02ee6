/*
 * Turns the cloud function's reply into one report under the two-factor event label, along with
 * the destination number. Only the exact string "OK" with no exception is a success. Otherwise the
 * report carries the exception message and the raw reply.
 */
package unnamed;

import android.content.Context;

import com.parse.FunctionCallback;
import com.parse.ParseException;

class SmsSendCallback implements FunctionCallback<Object> {
	private final Context context;
	private final EventReporter callback;
	private final String destination;
	final ParseSmsSender sender;

	SmsSendCallback(ParseSmsSender parseSmsSender, EventReporter callback, Context parsectx, String number) {
		this.sender = parseSmsSender;
		this.callback = callback;
		this.context = parsectx;
		this.destination = number;
	}

	@Override
	public void done(Object returnObj, ParseException e) {
		handleSendResult((String) returnObj, e);
	}

	public void handleSendResult(String result, ParseException e) {
		boolean success = false;

		if (e == null && result != null && result.equals("OK")) {
			success = true;
		} else {
			// When e is null the concatenation writes the word "null", for example "null result =
			// FAIL".
			String msgStr = (e != null ? e.getMessage() : null) + " result = " + result;
			callback.reportEvent(context, false, "AsyncTask_TwoFactor_Auth", msgStr, this.destination);
			return;
		}

		callback.reportEvent(context, success, "AsyncTask_TwoFactor_Auth", null, this.destination);
	}
}
