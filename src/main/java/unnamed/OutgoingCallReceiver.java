/*
 * Handles outgoing-call broadcasts. Repeats inside a short window are dropped. Otherwise the
 * dialled number is normalized, stored as CallStateListener's pending number, and a speaker
 * request for it is posted to the backend handler.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.telnono.backend.services.BackendMainService;

import java.sql.Timestamp;
import java.util.Date;

public class OutgoingCallReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent){
		Date now = new Date();
		Timestamp sendTimestamp = new Timestamp(now.getTime());
		// A broadcast is handled if none was recorded before or the last one has passed
		// TimestampStore.isExpired with a window of 1; it then becomes the new reference time.
		// Anything sooner returns early.
		if(TimestampStore.hasTimestamp("com.telnono.backend.services.OUTGOING_CALL_ACTION")){
			if(TimestampStore.isExpired("com.telnono.backend.services.OUTGOING_CALL_ACTION", sendTimestamp, 1))
				TimestampStore.recordTimestamp("com.telnono.backend.services.OUTGOING_CALL_ACTION", sendTimestamp);
			else
				return;
		}else
			TimestampStore.recordTimestamp("com.telnono.backend.services.OUTGOING_CALL_ACTION", sendTimestamp);
		
		String number = PhoneNumberHelper.toDialableNumber(context, intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER), null, false);
		CallStateListener.setPendingNumber(number);
		
		Handler handler = BackendMainService.getBackendHandler();
		handler.post(new OutgoingCallPosterTask(number));
	}
}
