/*
 * Holds at most one pending speaker event in static fields and turns it into a toast, a
 * notification and an alert sound. storePending saves an event after flushing any earlier one, and
 * flushes the new one at once while a call is active. processPending replays the event through
 * handleSpeakerEvent only if it is still fresh, then clears it. A non-null stored context marks
 * that an event is pending. Notification id 1 carries network errors.
 */
package unnamed;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.parse.ParseException;
import com.telnono.R;
import com.telnono.backend.services.BackendMainService;
import com.telnono.frontend.gui.main.TelnoNoActivity;

import java.sql.Timestamp;

public class SpeakerNotifier {
  /**
   * Set by storePending and nulled by clearPending; null means nothing is pending.
   */
  private static Context context = null;
  private static String pleaseRespond = null;
  private static String fromUsername = null;
  private static String toUsername = null;
  private static String speaker = null;
  private static String notif_title = null;
  private static String notif_alert = null;
  static boolean isPlaying = false; // Used to signal that the notification tone is playing.
  private static int notificationId = 2; // ID of notification for on speaker events. Notification with ID 1 is used for error notification.
  /**
   * Repeating toast timer from SpeakerToastTask, kept so a newer event or cancelNotification can
   * stop it.
   */
  static CountDownTimer toastTimer = null;
  /**
   * Guards the pending fields and is taken reentrantly, because storePending calls processPending
   * while holding it.
   */
  private static final Object lock = new Object();
  
  /**
   * Built by playAlert and only prepared, and therefore started, by preparePlayer.
   */
  private static MediaPlayer player = null;
  
  /**
   * Replaces the player with a fresh one on the uhoh raw resource; mute selects the system stream
   * instead of music. Nothing plays here, because the listeners start playback after prepare.
   */
  public static void playAlert(Context context, boolean mute){
	  try{
		  if(player != null)
			  player.release();
		  
		  Context ctx = context;
		  if(ctx == null){
			  ctx = BackendMainService.getActiveContext();
			  if(ctx == null)
				  return;  // A playAlert call without a context is not meaningful.
		  }
		  
		  player = new MediaPlayer();
		  player.setWakeMode(ctx, PowerManager.PARTIAL_WAKE_LOCK);
		  AssetFileDescriptor afd = ctx.getResources().openRawResourceFd(R.raw.uhoh);
		  player.reset();
		  player.setAudioStreamType(mute ? AudioManager.STREAM_SYSTEM : AudioManager.STREAM_MUSIC);
		  player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getDeclaredLength());
		  player.setOnPreparedListener(new AlertPreparedListener());
		  player.setOnCompletionListener(new AlertCompletionListener());
		  afd.close();
	  }catch(Exception e){
		  e.printStackTrace();
	  }
  }
  
	public static void storePending(Context ctxt, Timestamp incomingTimestamp, String pleaseRespond, String fromUsername, String toUsername, String speaker, String notificationTitle, String notificationAlert){
		synchronized(lock){
			Context ctx = context;
			// An event already held is flushed, and replayed if still fresh, before its fields are
			// overwritten.
			if(ctx != null)
				processPending();
	
			context = ctxt;
			SpeakerNotifier.pleaseRespond = pleaseRespond;
			SpeakerNotifier.fromUsername = fromUsername;
			SpeakerNotifier.toUsername = toUsername;
			SpeakerNotifier.speaker = speaker;
			SpeakerNotifier.notif_title = notificationTitle;
			SpeakerNotifier.notif_alert = notificationAlert;
	
			
			TimestampStore.recordTimestamp("app_push_speaker_timestamp_name", incomingTimestamp);
	
			// During an active call the event is handled right away on a worker thread; otherwise
			// it stays until processPending runs later.
			if(CallStateListener.isCallActive())
				processPendingAsync();
		}
	}
	
	public static void processPendingAsync(){
		if(context != null)
			new PendingFlushTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null});
	}
	
	static void processPending(){
		synchronized(lock){
			Timestamp systemTimestamp = ParseAccountManager.getServerTimestamp();
			// The event is replayed only if its stored timestamp is within 30 of the server time
			// by TimestampStore.isExpired; a missing timestamp replays too. Either way it is
			// cleared afterwards.
			if(TimestampStore.hasTimestamp("app_push_speaker_timestamp_name")){
				if(!TimestampStore.isExpired("app_push_speaker_timestamp_name", systemTimestamp, 30))
					resendPending();
			}else
				// Shouldn't normally get here, since storePending should always be called before this is called.
				resendPending();
			
			clearPending();
		}
	}
	
	public static void clearPending(){
		synchronized(lock){
			context = null;
			pleaseRespond = null;
			fromUsername = null;
			toUsername = null;
			speaker = null;
			notif_title = null;
			notif_alert = null;
		}
	}

	/**
	 * Acts only while a pending event exists, speaker mode is on, speaker is "yes", and
	 * to_username matches this account's username.
	 */
	public static void handleSpeakerEvent(Context ctxt, String from_username, String to_username, String speaker, String title, String alert){
		synchronized(lock){
			Context ctx = context;
			if(ctx == null)
				return;
	
			// getSpeakerMode runs first and must return true before speaker is checked.
			if(ParseAccountManager.getSpeakerMode(ctxt) && speaker.equals("yes")){
				// Only handle the event if it is addressed to this user.
				String to_par_username = ParseAccountManager.getUsername(ctxt);
				if(to_username.equals(to_par_username)){
					// Get sender's name, store in display_name.
					String display_name = ContactsManager.getDisplayName(ctxt, from_username);
					// Unknown senders get a fixed resource name, so %%% always has a non-null
					// replacement.
					if(display_name == null)
						display_name = ctxt.getString(R.string.on_speaker_display_name_null);
	
					// Create the toast message, so that it states the caller's name.
					String toast_message = ctxt.getString(R.string.on_speaker_toast_message).replace("%%%", display_name);
	
					if(toastTimer != null)
						toastTimer.cancel();
					// This actually pops up the speaker toasts continually for 5 seconds
					Handler handler = BackendMainService.getBackendHandler();
					handler.post(new SpeakerToastTask(ctxt, toast_message, ctxt));
	
					//Create expanded notification, pop it up.
					if(title != null && alert != null){
						title = title.replace("%%%", display_name);
						// With spawnNew false the notification is keyed on the sender, so a repeat
						// from the same sender replaces it.
						showNotification(ctxt, title, alert, from_username, false);
					}
					// Play the alert sound.
					preparePlayer(ctxt);
					Analytics.trackEvent("BACKEND_PHYSICAL_EVENT_HANDLED");
				}
			}
		}
	}
	
	/**
	 * The isPlaying check keeps an alert already under way from restarting. If there is no player,
	 * one is built on the system stream first, and any failure, including playAlert leaving none,
	 * resets isPlaying.
	 */
	public static void preparePlayer(Context context){
		if(!isPlaying){
			try{
				if(player == null)
					playAlert(context, true); // If we weren't able to play the alert before, try again now.

				SpeakerNotifier.isPlaying = true;
				player.prepareAsync();
			}catch(Exception e){
				SpeakerNotifier.isPlaying = false;
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * With spawnNew, the id is the next counter value, starting at 2 because 1 is the error id.
	 * Otherwise the id is the sender's hashCode, or the counter when the sender is null.
	 */
	public static void showNotification(Context context, String notif_title, String notif_alert, String from_username, boolean spawnNew){
		Intent resultIntent = new Intent(context, TelnoNoActivity.class);

		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
			.setContentTitle(notif_title)
			.setContentText(notif_alert)
			.setAutoCancel(true)
			.setContentIntent(pendingIntent)
			.setSmallIcon(R.drawable.ic_stat_notify_msg);

		int _notificationId;
		if(spawnNew)
			_notificationId = notificationId++;
		else{
			if(from_username != null)
				_notificationId = from_username.hashCode();
			else
				_notificationId = notificationId++;
		}
		
		((NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).notify(_notificationId, notificationBuilder.build());
	}
	
	/**
	 * Cancels by the same rule: the sender's hashCode, or notificationId - 1, the last counter id;
	 * after ids 2 and 3, id 3 is cancelled. Id 1 goes too.
	 */
	public static void cancelNotification(Context context, String fromUsername){
		if(toastTimer != null)
			toastTimer.cancel();
		int _notificationId;
		if(fromUsername != null)
			_notificationId = fromUsername.hashCode();
		else
			_notificationId = notificationId - 1;
		
		NotificationManager mManager = (NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		if(mManager != null){
			mManager.cancel(_notificationId);
			mManager.cancel(1);
		}
	}
	
	public static void clearMainNotification(Context ctxt){
		NotificationManager mManager = (NotificationManager) ctxt.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		if(mManager != null)
			mManager.cancel(1);
	}

	/**
	 * Reads the stored fields, so it must run before clearPending, the order processPending keeps;
	 * otherwise handleSpeakerEvent returns early.
	 */
	private static void resendPending(){ // Replays the stored speaker event.
		handleSpeakerEvent(context, fromUsername, toUsername, speaker, notif_title, notif_alert);
	}
	
	/**
	 * Shows one error per detection: it needs a context, a pending number and detection not yet
	 * done, and it then marks detection done.
	 */
	public static void showNetworkError(Context ctxt, String errorKey, int errorCode, boolean speakerOn, boolean isResponse, boolean pleaseRespond){
		synchronized(lock){
			Context ctx = context;
			if((ctx != null || ctxt != null) && CallStateListener.getPendingNumber() != null && !CallStateListener.getDetectionDone()){
				if(errorKey != null){
					String errTitle = ctxt.getString(R.string.on_speaker_notification_error_title);
					String errMessage_short = "";
					String errMessage_long = "";
					// Only PARSE_CONNECTION_ERROR with CONNECTION_FAILED gets the connection text;
					// any other key or code gets the generic text.
					if(errorKey.equals("PARSE_CONNECTION_ERROR") && errorCode == ParseException.CONNECTION_FAILED){
						errMessage_short = ctxt.getString(R.string.on_speaker_notification_error_connection_message_short);
						errMessage_long = ctxt.getString(R.string.on_speaker_notification_error_connection_message_long);
					}else{
						errMessage_short = ctxt.getString(R.string.on_speaker_notification_error_parse_message_short);
						errMessage_long = ctxt.getString(R.string.on_speaker_notification_error_parse_message_long);
					}
	
					Handler handler = BackendMainService.getBackendHandler();
					handler.post(new NetworkErrorRunnable(ctxt));
	
					// Tapping the notification broadcasts to QueryReceiver.
					Intent intent = new Intent(ctxt, QueryReceiver.class);
					PendingIntent pendingIntent = PendingIntent.getBroadcast(ctxt, 0, intent, 0);
	
					NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(ctxt)
					.setContentTitle(errTitle)
					.setContentText(errMessage_short)
					.setAutoCancel(true)
					.setContentIntent(pendingIntent)
					.setStyle(new NotificationCompat.BigTextStyle().bigText(errMessage_long))
					.setSmallIcon(R.drawable.ic_stat_notify_error_msg_notif);

					((NotificationManager) ctxt.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).notify(1, notificationBuilder.build());
					
					CallStateListener.setDetectionDone(true);
					Analytics.trackEvent("BACKEND_PHYSICAL_EVENT_NETWORK_ERROR");
				}
			}
		}
	}
}
