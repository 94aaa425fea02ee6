/*
 * Turns outgoing speaker notifications off, either for a period or until checkBluetoothMode next
 * runs, and back on. disableFor switches speaker mode off and then either schedules this TimerTask
 * or sets the untilNextBt flag. cancelDisable undoes both and switches speaker mode on. Progress
 * is kept in preferences, so restoreTimer can resume a timed disable from the saved remaining
 * time.
 */
package unnamed;

import android.content.Context;

import com.telnono.backend.services.BackendMainService;

import java.util.Timer;
import java.util.TimerTask;

public class OutgoingNotifDisableTimer extends TimerTask {
	private static Timer timer = null;
	private static Context context = null;
	private static boolean untilNextBt = false;
	
	public static void disableFor(Context ctxt, long milliseconds){
		// Clearing any earlier disable first leaves one timer at most. That call also turns
		// speaker mode on, which the next line reverses.
		OutgoingNotifDisableTimer.cancelDisable(ctxt);
		ParseAccountManager.setSpeakerMode(ctxt, false);
		
		if(milliseconds > 0){
			timer = new Timer();
			TimerTask timerTask = new OutgoingNotifDisableTimer();
			// The timer ticks every ten minutes, or once after the whole period when that is
			// shorter. For example, 25 minutes ticks at 10, 20 and 30, and the tick at 30 cancels
			// because remaining turns negative; 5 minutes ticks once, at 5.
			long interval = 1000*60*10;
			if(interval > milliseconds)
				interval = milliseconds;
			timer.schedule(timerTask, interval, interval);
			PrefsStore.put(ctxt, "user_disable_outgoing_notif_timer_mode", true);
			PrefsStore.put(ctxt, "user_disable_outgoing_notif_timer_period", milliseconds);
			PrefsStore.put(ctxt, "user_disable_outgoing_notif_timer_start_time", System.currentTimeMillis());
			PrefsStore.put(ctxt, "user_disable_outgoing_notif_timer_remaining", milliseconds);
		}else{
			PrefsStore.put(ctxt, "user_disable_outgoing_notif_timer_until_next_bt_mode", true);
			untilNextBt = true;
		}

		OutgoingNotifDisableTimer.context = ctxt;
	}
	
	public static void restoreTimer(Context ctxt){
		long remaining = PrefsStore.get(ctxt, "user_disable_outgoing_notif_timer_remaining", 0L);
		if(remaining > 0){
			cancelDisable(ctxt);
			disableFor(ctxt, remaining);
		}
	}
	
	public static void cancelDisable(Context ctxt){
		if(timer != null){
			timer.cancel();
			timer = null;
		}

		untilNextBt = false;
		PrefsStore.put(ctxt, "user_disable_outgoing_notif_timer_mode", false);
		PrefsStore.put(ctxt, "user_disable_outgoing_notif_timer_until_next_bt_mode", false);
		PrefsStore.put(ctxt, "user_disable_outgoing_notif_timer_remaining", 0L);
		ParseAccountManager.setSpeakerMode(ctxt, true);
	}
	
	public Context getContext(){
		if(context == null)
			context = BackendMainService.getActiveContext();
		
		return context;
	}
	
	public static void checkBluetoothMode(){
		if(context == null)
			context = BackendMainService.getActiveContext();
		
		// The preference is read rather than the field, so a flag saved earlier still counts after
		// the field resets.
		untilNextBt = PrefsStore.get(context, "user_disable_outgoing_notif_timer_until_next_bt_mode", false);
		if(untilNextBt)
			OutgoingNotifDisableTimer.cancelDisable(context);
	}

	@Override
	public void run() {
		Context ctxt = getContext();
		if(ctxt == null)
			return;
		
		long now = System.currentTimeMillis();
		long period = PrefsStore.get(ctxt, "user_disable_outgoing_notif_timer_period", now);
		long startTime = PrefsStore.get(ctxt, "user_disable_outgoing_notif_timer_start_time", now);
		// Remaining is recomputed from the saved start time on each tick and stored for
		// restoreTimer.
		long remaining = period - (now - startTime);
		PrefsStore.put(ctxt, "user_disable_outgoing_notif_timer_remaining", remaining);
		if(remaining <= 0)
			cancelDisable(ctxt);
	}
}
