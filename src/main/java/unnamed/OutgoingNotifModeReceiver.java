/*
 * Applies a change of outgoing-notification mode sent by broadcast. Mode "disable" with a numeric
 * period calls OutgoingNotifDisableTimer.disableFor, and any other mode cancels the disable. As in
 * OutgoingCallReceiver, repeats inside the TimestampStore window are dropped.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telnono.backend.services.BackendMainService;

import java.sql.Timestamp;
import java.util.Date;

public class OutgoingNotifModeReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Date now = new Date();
		Timestamp sendTimestamp = new Timestamp(now.getTime());
		if(TimestampStore.hasTimestamp("com.telnono.backend.services.CHANGE_OUTGOING_NOTIFICATIONS_MODE")){
			if(TimestampStore.isExpired("com.telnono.backend.services.CHANGE_OUTGOING_NOTIFICATIONS_MODE", sendTimestamp, 1))
				TimestampStore.recordTimestamp("com.telnono.backend.services.CHANGE_OUTGOING_NOTIFICATIONS_MODE", sendTimestamp);
			else
				return;
		}else
			TimestampStore.recordTimestamp("com.telnono.backend.services.CHANGE_OUTGOING_NOTIFICATIONS_MODE", sendTimestamp);
		
		String mode = intent.getStringExtra("user_disable_outgoing_notif_timer_mode");
		String modePeriod = intent.getStringExtra("user_disable_outgoing_notif_timer_period");
		// Both extras are strings and both must be present, even to cancel. A period that isn't a
		// whole number also drops the broadcast.
		if(mode == null || modePeriod == null)
			return;
		
		long period = 0;
		try{
			period = Long.parseLong(modePeriod);
		}catch(NumberFormatException nfe){
			return;
		}
		
		if(mode.equals("disable")){
			// A period of 0 or less gives the disable that lasts until checkBluetoothMode. The
			// backend service's context is used here, not the receiver's.
			startOutgoingDisable(BackendMainService.getActiveContext(), period);
		}else{
			stopOutgoingDisable(BackendMainService.getActiveContext());
		}
	}
	
	private static void startOutgoingDisable(Context ctx, long period){
		OutgoingNotifDisableTimer.disableFor(ctx, period);
	}
	
	private static void stopOutgoingDisable(Context ctx){
		OutgoingNotifDisableTimer.cancelDisable(ctx);
	}
}
