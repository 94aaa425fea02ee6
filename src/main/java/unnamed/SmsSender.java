/*
 * Sends a text to a number and reports the outcome through an EventReporter.
 */
package unnamed;

import android.content.Context;

public interface SmsSender {
	boolean sendSms(Context context, EventReporter callback, String number, String text);
}
