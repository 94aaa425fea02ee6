package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.telnono.backend.services.BackendMainService;

import java.sql.Timestamp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles push broadcasts: speaker queries, responses, and notices that a contact has registered.
 * The payload is JSON in the extra "com.parse.Data".
 */
public class SpeakerQueryReceiver extends BroadcastReceiver {
  static boolean speakerActive = false;
  @Override
  public void onReceive(Context context, Intent intent) {
	  String action = intent.getAction();
	  if(action == null)
		  return;

	  String timestamp = null;
	  String please_respond = null;
	  String from_username = null;
	  String to_username = null;
	  String speaker = null;
	  String notif_title = null;
	  String notif_alert = null;

	  /*
	   * Speaker queries and responses, with their data in the push payload.
	   */
	  if(action.equals("com.telnono.backend.services.QUERY_SPEAKER") || action.equals("com.telnono.backend.services.QUERY_RESPONSE_SPEAKER")){
		  // Keys are read in order, and the first missing one throws. If the speaker key was already
		  // read, the event goes on with the title and alert cleared; otherwise it is dropped.
		  try{
			  JSONObject json = new JSONObject(intent.getExtras().getString("com.parse.Data"));
			  timestamp = json.get("timestamp").toString();
			  please_respond = json.get("please_respond").toString();
			  from_username = json.get("from_username").toString();
			  to_username = json.get("to_username").toString();
			  speaker = json.get("speaker").toString();
			  notif_title = json.get("title_notif").toString();
			  notif_alert = json.get("alert_notif").toString();
		  }catch(JSONException e){
			  if(speaker == null){
			      e.printStackTrace();
			      return;
			  }
			  notif_alert = null;
			  notif_title = null;
		  }

		  // Timestamp.valueOf needs the "yyyy-mm-dd hh:mm:ss[.f...]" form and throws
		  // IllegalArgumentException otherwise.
		  Timestamp realTimestamp = Timestamp.valueOf(timestamp);
		  if(action.equals("com.telnono.backend.services.QUERY_SPEAKER")){
			  ContactsManager.isAppUser(context, from_username, true);
			  // During a call with someone else, the event is handled at once instead of being
			  // stored as pending.
			  if(!CallStateListener.isCallActive() || (CallStateListener.getPendingNumber() != null && CallStateListener.getPendingNumber().equals(from_username))){
				  // No active call, or the active call is with the sender.
				  CallStateListener.setPendingNumber(from_username);
	
				  // Auto-replies only when speaker mode is on and the sender asked for a response.
				  if(ParseAccountManager.isSpeakerModeOn(context) && please_respond.equals("yes")){
					  Handler handler = BackendMainService.getBackendHandler();
					  handler.post(new SpeakerRespondPosterTask(from_username));
					  Analytics.trackEvent("BACKEND_RESPOND_SENT_BT_SPEAKER_NOTIFICATION_SPEAKER_ON");
				  }

				  // Becomes the single pending event; storePending first replays any older one.
				  SpeakerNotifier.storePending(context.getApplicationContext(), realTimestamp, please_respond, from_username, to_username, speaker, notif_title, notif_alert);
	
				  // The analytics event name depends on please_respond.
				  if(speaker.equals("yes")){
					  if(please_respond.equals("yes"))
						  Analytics.trackEvent("BACKEND_RECEIVE_BT_SPEAKER_NOTIFICATION_SPEAKER_ON");
					  else
						  Analytics.trackEvent("BACKEND_RECEIVE_PH_SPEAKER_NOTIFICATION_SPEAKER_ON");
				  }
			  }else{
				  SpeakerNotifier.handleSpeakerEvent(context.getApplicationContext(), from_username, to_username, speaker, notif_title, notif_alert);
			  }
		  }else if(action.equals("com.telnono.backend.services.QUERY_RESPONSE_SPEAKER")){
			  // Responses are always stored as pending, whatever the call state.
			  SpeakerNotifier.storePending(context.getApplicationContext(), realTimestamp, please_respond, from_username, to_username, speaker, notif_title, notif_alert);
			  if(speaker.equals("yes"))
				  Analytics.trackEvent("BACKEND_RECEIVE_BT_SPEAKER_NOTIFICATION_SPEAKER_ON");
		  }
	  }else if(action.equals("com.telnono.backend.services.NOTIFY_NEW_CONTACT_REGISTERED")){
		  /*
		   * This branch is for receiving a push notification from the server saying that a new contact - with phone number new_user_number -
		   * has (just) registered with the app.
		   */
		  String new_user_number = null;
		  try{
			  JSONObject json = new JSONObject(intent.getExtras().getString("com.parse.Data"));
			  new_user_number = json.get("new_user_number").toString();
			  notif_title = json.get("title_notif").toString();
			  notif_alert = json.get("alert_notif").toString();
		  }catch(JSONException e){
			  e.printStackTrace();
			  return;
		  }
		  
		  // Adds the registered number with no row id, passing the push's title and alert.
		  ContactsManager.addContact(context, new_user_number, null, false, true, true, notif_title, notif_alert);
	  }
  }
}
