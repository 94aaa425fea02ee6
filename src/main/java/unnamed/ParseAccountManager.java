/*
 * Holds account, push and contact-sync state in static fields and runs the Parse calls behind
 * them. Blocking operations such as signUp, logInUser and becomeUser run inside AsyncTask
 * subclasses started by the *Async methods. Each operation resets lastError and stores any
 * ParseException there; the task then turns it into a key with getLastErrorKey before calling the
 * EventReporter. Pushes go through the sendpushnotification cloud function to channels named
 * "user_" plus a username, the form registerPushChannel subscribes to.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.parse.Parse;
import com.parse.ParseACL;
import com.parse.ParseCloud;
import com.parse.ParseCrashReporting;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParsePush;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.telnono.R;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ParseAccountManager {

	/**
	 * Last user obtained from Parse. While it is null, getSessionToken returns "" and
	 * saveEntryPublic returns without saving.
	 */
	private static ParseUser currentUser = null;
	private static String pushChannel = "";	
	/**
	 * In-memory copy of the speaker preference, also used as the default when reading it from
	 * PrefsStore.
	 */
	private static boolean speakerNotificationsMode = true;
	public static Context appContext;
	
	/**
	 * Shared by the account, push and channel flows. Each operation clears it and stores its
	 * ParseException, and getLastErrorKey reads it. A report must therefore be built before
	 * another operation overwrites it.
	 */
	static ParseException lastError = null;

	/**
	 * Contact id to dialable number, replaced on every collectContacts call.
	 */
	static HashMap contactIdToNumber = null;
	/**
	 * Dialable number to contact id, filled by processSyncResults; notifyFriendsJoined turns each
	 * key into a push channel.
	 */
	static HashMap registeredUsers = null;
	/**
	 * Dialable number to contact id for contacts whose number is not in registeredUsers, filled on
	 * the finished sync call.
	 */
	static HashMap unregisteredNumbers = null;

	/**
	 * Reset to 0 by startContactSync; getSyncPercent reads it as a fraction and multiplies it by
	 * 100.
	 */
	static double syncProgress = 0.0D;
	static TreeMap sortedRegistered = null;
	static TreeMap sortedUnregistered = null;
	
	static boolean contactsUpdated = false;
	static int uploadStatus = 0;

	/**
	 * Server clock minus local clock in milliseconds, applied by getServerTimestamp.
	 */
	private static long serverTimeOffset = 0L;
	
	/**
	 * Guards the contact maps while processSyncResults merges results.
	 */
	static final Object syncLock = new Object();	
	
	  /**
	   * Turns on crash reporting if it is off and initializes Parse with an id and key decoded by
	   * CloudUtils. It then installs a default ACL with no public read or write; the true argument
	   * also grants the current user access to objects created under it.
	   */
	  public static void initParse(Context ctx) 
	  {
		   		  					
			if (!ParseCrashReporting.isCrashReportingEnabled())
				ParseCrashReporting.enable(ctx);
			
			long[] encodedAppId = { 27568952314572399L, 23181622147977728L, 27827594984685066L, 31677958459327293L, 31141096586300894L, 449443970692L };
						
			long[] encodedClientKey = { 14378349561987403L, 24271668942970976L, 21285290245252715L, 20991777290643934L, 22916574621357600L, 416133297782L };
					
			Parse.initialize(ctx, CloudUtils.decodeString(encodedAppId), CloudUtils.decodeString(encodedClientKey));
  
	        ParseACL defaultACL = new ParseACL();        
	        defaultACL.setPublicReadAccess(false);
	        defaultACL.setPublicWriteAccess(false);
	        
	        ParseACL.setDefaultACL(defaultACL, true);
	  }	  
	
	  
	  /**
	   * The preference is checked first, so BluetoothReceiver is not queried while the preference
	   * is off.
	   */
	  public static boolean isSpeakerModeOn(Context context)
	  {		  	
		  if( !getSpeakerMode(context)) return false;
		  
		  return BluetoothReceiver.isConnected(context);	  
	  }
	  
	  /**
	   * Reads the stored preference with the cached value as default and refreshes the cache with
	   * the result.
	   */
	  public static boolean getSpeakerMode(Context context)
	  {
		  speakerNotificationsMode = PrefsStore.get(context, "speaker_outbound_notifications_mode", speakerNotificationsMode);
		  
		  return speakerNotificationsMode;
	  }
	  
	/**
	 * Integer.MAX_VALUE asks ActivityManager for the whole list, so every running service is
	 * compared by class name.
	 */
	public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
	
	public static void setSpeakerMode(Context context, boolean on) 
	{
		speakerNotificationsMode = on;
		
		PrefsStore.put(context, "speaker_outbound_notifications_mode", speakerNotificationsMode);
	}
	  
	  /**
	   * Returns null on success, when no error is stored, or for any code not matched here.
	   * Timeout, code 1 and connection failure give PARSE_CONNECTION_ERROR, and USERNAME_TAKEN
	   * gives PARSE_USER_NAME_TAKEN. OBJECT_NOT_FOUND gives PARSE_LOGIN_CREDENTIALS_WRONG only
	   * when a context is given and usernameExists finds the name, which runs a blocking count
	   * query.
	   */
	  static String getLastErrorKey(Context context, boolean success, String teleNumber)
	  {
	    String result = null;
	    if (!success && lastError != null)
	    {
	      if ((lastError.getCode() == ParseException.TIMEOUT) ||(lastError.getCode() == 1) || (lastError.getCode() == ParseException.CONNECTION_FAILED))
	        result = "PARSE_CONNECTION_ERROR";
	      
	      else if (lastError.getCode() == ParseException.USERNAME_TAKEN)
	        result = "PARSE_USER_NAME_TAKEN";
	      
	      else if (lastError.getCode() == ParseException.OBJECT_NOT_FOUND && context != null && ParseAccountManager.usernameExists(context, teleNumber))
	    	  result = "PARSE_LOGIN_CREDENTIALS_WRONG";
	    }
	   
	   return result;
	  }

	  /**
	   * Falls back to the stored username when the argument is null or empty. Returns false when
	   * no name is available or the query throws, so a network failure reads the same as an absent
	   * user.
	   */
	  static boolean usernameExists(Context context, String teleNumber)
	  {
	    if (teleNumber == null || teleNumber.equals(""))
	    	teleNumber = PrefsStore.get(context, "username", "");
	    
	    if(teleNumber == null || teleNumber.equals("")) return false;
	    
	    ParseQuery query = ParseQuery.getQuery(ParseUser.class);
	    query.whereEqualTo("username", teleNumber);
	    try {
			return query.count() != 0;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return false;
	  }	  	  	  	  
	  
	  /**
	   * Uses the device id as password. Returns false with lastError null when no device id is
	   * available. After signing up it logs in explicitly, saves the installation, stores the
	   * username and writes a public hashed-username entry.
	   */
	  public static boolean signUp(Context context, String username)
	  {
		  lastError = null;

		  String password = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		  
		  if(password == null) return false;
		  
		  ParseUser user = new ParseUser();
		  user.setUsername(username);
		  user.setPassword(password);
		  
		  try {
			user.signUp();
			
			currentUser = ParseUser.getCurrentUser();
			
			if(currentUser == null) return false;
			
			currentUser = ParseUser.logIn(username, password);
			
			ParseInstallation.getCurrentInstallation().save();
			
			PrefsStore.put(context, "username", username);
			
			saveEntryPublic(context, "username_hashed", "un", CloudUtils.hash(username));
			
			return true;
		} 
		  
		  catch (ParseException e) {
 			lastError = e;
			
			// The name already exists, so the method tries logging in instead; this succeeds only
			// when the account's password is this device id.
			if (lastError.getCode() == ParseException.USERNAME_TAKEN) 
			{
				try {
					currentUser = ParseUser.logIn(username, password);
					
					if(currentUser == null) return false;
					
					ParseInstallation.getCurrentInstallation().save();
					
					PrefsStore.put(context, "username", username);
					
					saveEntryPublic(context, "username_hashed", "un", CloudUtils.hash(username));
					
					// Clears the USERNAME_TAKEN error so the caller sees success with no key.
					lastError = null;
					
					return true;
				} catch (ParseException e2) {
					lastError = e2;
					return false;
				}
			}
					
			else
			{
				return false;
			}
		}
	  }	  
	  
	  /**
	   * Runs signUp through RegisterUserTask on the shared thread pool, so it may run alongside
	   * other tasks.
	   */
	  public static void registerUserAsync(EventReporter callback, Context context, String username) 
	  {
		  RegisterUserTask task = new RegisterUserTask(context, username, callback);
		  task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] { null });
	  }
	  
	  /**
	   * Return codes: 0 when no device id or username is available (lastError stays null); 1 on
	   * full success; 2 when login worked but no username_hashed entry matches the hashed name; 3
	   * when login threw (lastError set) or returned no user. A username_hashed lookup failing
	   * with any other code is ignored and leaves 1. Contacts and preferences are still updated
	   * for code 2.
	   */
	  public static int logInUser(Context context, String username)
	  {
		  lastError = null;
		  
		  int result = 1;
		  
		  String password = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();

		  if(password == null) return 0;
		  
		  // A null username means logging in again with the name stored in preferences.
		  if(username == null) {
				
			username = PrefsStore.get(context, "username", "");
			if(username == null || username.equals("")) return 0;
		  }
		  
		  try{
			  
			  currentUser = ParseUser.logIn(username, password);	
			  
			  if(currentUser == null) return 3;
			  
			  ParseQuery query = ParseQuery.getQuery("username_hashed");
			  query.whereEqualTo("un", CloudUtils.hash(username));
			  
			  try {			  
				query.getFirst();
			  } catch (ParseException e) {
				if(e.getCode() == ParseException.OBJECT_NOT_FOUND) result = 2;
			  }

			  ContactsManager.loadWithAppContacts(context);
			  ContactsManager.loadWithoutAppContacts(context);
			  
			  PrefsStore.put(context, "username", username);
			  
			  // Taken from the currentUser just set, so the stored token belongs to this login.
			  PrefsStore.put(context, "session_token", getSessionToken());
			  		        		  
		  } catch (ParseException e) {
			lastError = e;
			return 3;
		}
		  
		  return result;
	 }
	  
	  public static void logInUserAsync(EventReporter callback, Context context, String username)
	  {
		  LoginUserTask task = new LoginUserTask(context, username, callback);
		  task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] { null });
	  }
	  
	  /**
	   * The string is passed to ParseUser.become, which takes a session token and replaces the
	   * current user. On a ParseException this returns false with lastError set; when no current
	   * user results, it returns false with lastError null. On success both contact lists are
	   * reloaded.
	   */
	  public static boolean becomeUser(Context context, String username) 
	  {
		  
		  lastError = null;
		  
		  boolean result = true;
		  
		  try{
			  ParseUser.become(username);
			  currentUser = ParseUser.getCurrentUser();

			  if(currentUser == null) return false;
			  
			  ContactsManager.loadWithAppContacts(context);
			  ContactsManager.loadWithoutAppContacts(context);
		  }
		  
		  catch (ParseException e) {
			lastError = e;
			result = false;
		}
				      
		  return result;
	  }
	  
	  public static void becomeUserAsync(Context context, EventReporter callback, String username)
	  {
		  ImpersonateUserTask task = new ImpersonateUserTask(context, username, callback);
		  task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] { null });
	  }	
	  
	  /**
	   * With forceCheck false, this checks Parse's cached user and refreshes currentUser. With
	   * forceCheck true, it only checks that a username is stored in preferences and makes no
	   * server call.
	   */
	  public static boolean isLoggedIn(Context context, boolean forceCheck) 
	  {
		  if(!forceCheck)
		  {
			  currentUser = ParseUser.getCurrentUser();			  
			  return currentUser != null;
		  }
		  
		  else
		  {
			  String username = PrefsStore.get(context, "username", "");
			  if(username == null || username.equals("")) return false;
		  }
		  
		  return true;
	  }
	  
	  /**
	   * Refreshes the cached user from the server and lets IsLoggedInCallback report the result.
	   * With no cached user, failure is reported at once, on the calling thread, with a null key.
	   */
	  public static void checkLoggedInAsync(Context context, EventReporter callback)
	  {
		  lastError = null;
		  
		  currentUser = ParseUser.getCurrentUser();
		  
		  if (currentUser != null)
		  {
			  currentUser.fetchInBackground(new IsLoggedInCallback(context, callback));
		  }
		  
		  else 
		  {
			  callback.reportEvent(context, false, "AsyncTask_Parse_IsUserLogined", null);
		  }
	  }
	  
	  public static void logOut(Context context)
	  {
		  PrefsStore.clear(context);
		  
		  ParseUser.logOut();
	  }
	  
	  /**
	   * Returns "" rather than null for a null context or a missing name, so callers can test with
	   * equals("").
	   */
	  public static String getUsername(Context context)
	  {
		  if(context == null) return "";
		  
		  String username = PrefsStore.get(context, "username", "");
		  		  
		  if(username == null || username.equals("")) return "";
		  
		  return username;
	  }
	  
	  public static String getSessionToken() 
	  {
		  if(currentUser == null) return "";
		  
		  return currentUser.getSessionToken();
	  }	  
	  	  	  
	  /**
	   * Subscribes to the channel "user_" plus the stored username, the channel sendPushWithRetry
	   * addresses. With no cached user or no stored username it reports failure with a null key.
	   * Every report is skipped when callback is null.
	   */
	  public static void registerPushChannel(Context context, EventReporter callback)
	  {	    
		  if (currentUser == null) 
		  {
			  if (callback != null)
				  callback.reportEvent(context, false, "AsyncTask_Parse_RegisterChannel", null);
		  }
		  else
		  {
			  //local push channel for currently logged in username
			  String username = ParseAccountManager.getUsername(context);
			  
			  if(username == null || username.equals(""))
			  {
				  if (callback != null)
					  callback.reportEvent(context, false, "AsyncTask_Parse_RegisterChannel", null);
				  
				  return;
			  }
			  
			  lastError = null;
			  pushChannel = "user_" + username;
			  	
			  ParsePush.subscribeInBackground(pushChannel, new RegisterChannelCallback(callback, context));
		  }		  
	  }
	  
	  /**
	   * Creates an object that anyone can read but no public user can write; add appends value to
	   * an array under key. Does nothing without a cached user, and the background save reports no
	   * result or error.
	   */
	  public static void saveEntryPublic(Context context, String className, String key, String value)
	  {
	    if (currentUser == null)
	      return;
	    
	    ParseACL acl = new ParseACL();
	    acl.setPublicReadAccess(true);
	    acl.setPublicWriteAccess(false);
	    
	    ParseObject entry = new ParseObject(className);
	    entry.add(key, value);	    
	    
	    entry.setACL(acl);
	    
	    entry.saveInBackground();
	  }
	  
	  
	  /**
	   * Returns null with lastError null when no username is stored. On a ParseException it sets
	   * lastError and returns the local time in Timestamp.toString form instead.
	   */
	  public static String getServerTime(Context context)
	  {
		lastError = null;
		  
		String username = getUsername(context);
		if(username == null || username.equals("")) return null;
		
		String serverTime = null;

		HashMap<String, String> params = new HashMap<String, String>();
		try {
			serverTime =(String) ParseCloud.callFunction("getservertime", params);
		} catch (ParseException e) {
			lastError = e;
			Date date = new Date();
			Timestamp timestamp = new Timestamp(date. getTime());
			serverTime = timestamp.toString();
		} 
		
		return serverTime;
	  }
	  
	  
	  /**
	   * With no stored username the offset becomes 0. After a cloud error with a nonzero stored
	   * offset, that offset is kept. Otherwise the string is parsed with Timestamp.valueOf, which
	   * needs the yyyy-mm-dd hh:mm:ss[.f] form, and the offset is server minus local. A cloud
	   * error with no stored offset parses the local fallback time, giving about 0. The result is
	   * stored in every case.
	   */
	  public static void updateServerTimeOffset(Context context)
	  {
		String serverTime = getServerTime(context); 
		  
		long lastDiff =	(lastError != null) ? PrefsStore.get(context, "user_last_diff_local_server_time", 0L) : 0;
		
		if(serverTime == null || lastError!= null && lastDiff != 0)
		{
			serverTimeOffset = lastDiff;
		}
		
		else
		{
			Date date = new Date();
		    Timestamp timestamp = Timestamp.valueOf(serverTime);
			
		    // For example, a server time 2000 ms ahead of the local clock gives an offset of 2000.
		    serverTimeOffset = timestamp.getTime() - date.getTime();//in milliseconds
		}
		

		PrefsStore.put(context, "user_last_diff_local_server_time", serverTimeOffset);
	  }
	  
	  /**
	   * The offset is added as an int number of milliseconds; an offset of -1500 gives a time 1.5
	   * s before the local clock.
	   */
	  public static Timestamp getServerTimestamp()
	  {
		  Date date = new Date(); 
		  Timestamp timestamp = new Timestamp(date.getTime());
		  
		  Calendar calendar = Calendar.getInstance();
		  calendar.setTimeInMillis(timestamp.getTime());
		  calendar.add(Calendar.MILLISECOND, (int)serverTimeOffset);
		  		  
		  return new Timestamp(calendar.getTime().getTime());	  
	  }
	  
	  
	  /**
	   * Pushes when Bluetooth is on or the recipient is a known app user. Otherwise it pushes only
	   * if PhoneNumberHelper.toDialableNumber accepts the name with "+" prepended when missing, so
	   * "123" is checked as "+123". Returns whether the recipient is an app user, whether or not a
	   * push was sent, and false for a null name or context.
	   */
	  public static boolean sendSpeakerRequest(Context context, String toUsername, boolean isResponseToRequest, boolean pleaseRespond, boolean userPressedOn, boolean blueToothOn)
	  {		  	          
          boolean isFriend = false;
          
          if(toUsername != null && context!= null)
          {
        	  isFriend = ContactsManager.isAppUser(context, toUsername, false);
        	  
              if(blueToothOn || isFriend) sendPushWithRetry(0, null, 0, context, toUsername, isResponseToRequest, pleaseRespond, userPressedOn, isFriend);
              else 
              {
            String number = toUsername.indexOf("+") == -1 ? "+"+toUsername : toUsername;
          	if(PhoneNumberHelper.toDialableNumber(context, number, null, false) != null) sendPushWithRetry(0, null, 0, context, toUsername, isResponseToRequest, pleaseRespond, userPressedOn, isFriend);
              }
          }
          
          return isFriend;
              
	  }	  
	  
	  /**
	   * Sends the JSON payload through sendpushnotification to the recipient's "user_" channel. On
	   * failure, PushRetryCallback calls back here with tryCount plus one. Starting from 0, the
	   * third failure arrives with tryCount 3, which ends the chain and, for friends only, shows a
	   * network error; at most three sends happen.
	   */
	  static void sendPushWithRetry(int tryCount, String errorKey, int errorCode, Context context, String toUsername, boolean isResponseToRequest, boolean pleaseRespond, boolean userPressedOn, boolean isFriend)
		{		
		    //allows a maximum of 3 tries
			int currentTry = tryCount;
			Log.d("retry", "currentTry: "+String.valueOf(currentTry));		
			if (currentTry >= 3) 
			{
				if(isFriend) SpeakerNotifier.showNetworkError(context, errorKey, errorCode, (userPressedOn || isSpeakerModeOn(context)), isResponseToRequest, pleaseRespond);
				return;
			}
			
			String username = getUsername(context);
			
			// With no stored sender name, nothing is sent and no error is shown.
			if(username == null || username.equals("")) return;
			
			Date date = new Date();
			Timestamp timestamp = new Timestamp(date.getTime());
	                
			String jsonString = "{\"action\": \"";
	                
		    if(isResponseToRequest) jsonString += "com.telnono.backend.services.QUERY_RESPONSE_SPEAKER";
		    else jsonString += "com.telnono.backend.services.QUERY_SPEAKER";
		    
		    jsonString +=  "\",";
		    
		    //notifications
		    if(userPressedOn || isSpeakerModeOn(context))
		    {
		    	// Title and text are added only when the user pressed on or speaker mode is on,
		    	// the same test that sets the speaker field below.
		    	jsonString += "\"title_notif\": \"" + context.getString(R.string.on_speaker_notification_title) + "\",";
		    	jsonString += "\"alert_notif\": \"" + context.getString(R.string.on_speaker_notification_message) + "\",";
		    }
	                
			jsonString += "\"timestamp\": \"" + timestamp.toString()+ "\",";
			jsonString += "\"please_respond\": \"";
	                
		    if(pleaseRespond) jsonString += "yes";
		    else jsonString += "no";
		    
		    jsonString += "\",";
		    
	        jsonString += "\"from_username\": \"" + username + "\",";
	        jsonString += "\"to_username\": \"" + toUsername + "\",";
		    jsonString += "\"is_friend\": \"";
	                
		    if(isFriend) jsonString += "yes";
		    else jsonString += "no";
	                
		    jsonString += "\",";
	        jsonString += "\"speaker\": \"";
	         
	        if(userPressedOn || isSpeakerModeOn(context)) jsonString += "yes";
	        else jsonString += "no";
	        
	        jsonString += "\"})";
			
		    JSONObject payloadObject = null;
		    try {
		    	payloadObject = new JSONObject(jsonString);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		    
		    // Targets the channel that registerPushChannel subscribes for the recipient's
		    // username.
		    LinkedList<String> pushChannels = new LinkedList<String>();
		    pushChannels.add("user_" + toUsername);
		    
		    HashMap<String, Object> params = new HashMap<String, Object>();
		    params.put("pushchannel", pushChannels);
		    params.put("expirationtimeinterval", 30);
		    params.put("pushdata", payloadObject.toString());		    
		    params.put("nonce", CloudUtils.createNonce(context));            
		    
            lastError = null;
            ParseCloud.callFunctionInBackground("sendpushnotification", params, new PushRetryCallback(context, tryCount, toUsername, isResponseToRequest, pleaseRespond, userPressedOn, isFriend));	
            
		}
	  
	  /**
	   * Reads every phone row from the contacts provider and strips spaces, hyphens and
	   * parentheses, so "(555) 123-4567" becomes "5551234567". It then normalizes the number with
	   * the device's dial code. Rows with a missing id or number, or a number that is not
	   * dialable, are skipped. contactIdToNumber is replaced on each call; the returned map of
	   * contact id to CloudUtils hash is null unless hashNumbers is true.
	   */
	  static HashMap collectContacts(Context context, boolean hashNumbers)
	  {
		HashMap hashedNumbers = null;
		
		String defaultRegion = PhoneNumberHelper.getDialCode(context);
	    
	    contactIdToNumber = new HashMap();
	    if (hashNumbers)
	      hashedNumbers = new HashMap();
	    
	    Cursor contacts = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[] { "_id", "data1" }, null, null, null);

	    if ((contacts != null) && (contacts.moveToFirst())) 
	    {
	      do 
	      {
	        String contactID = contacts.getString(contacts.getColumnIndex("_id"));
	        
		    // In a do-while, continue jumps to moveToNext, so a skipped row does not end the loop.
		    if(contactID == null) continue;
		    
	        String number = contacts.getString(contacts.getColumnIndex("data1"));
	        
	        if(number == null || number.equals("")) continue;
	        
	        number = number.replace(" ", "");
	        number = number.replace("-", "");
	        number = number.replace("(", "");
	        number = number.replace(")", "");	        
	        
	        number = PhoneNumberHelper.toDialableNumber(context, number, defaultRegion, false);
	        
	        if(number == null) continue;
	          
	        contactIdToNumber.put(contactID, number);	           
	        
	        if(hashedNumbers == null) continue;
	        
	        hashedNumbers.put(contactID, CloudUtils.hash(number));
	        
	      }
	      while (contacts.moveToNext());
	    }
	    if (contacts != null) contacts.close();
	    
	    return hashedNumbers;
	  }
	  
	  /**
	   * Resets progress and error and records the context that processSyncResults and
	   * notifyFriendsJoined later read. It then starts ContactsUploadTask on the shared thread
	   * pool.
	   */
	  public static void startContactSync(Context context, EventReporter callback)
	  {
	    lastError = null;
	    syncProgress = 0.0D;
	    appContext = context;
	    ContactsUploadTask task = new ContactsUploadTask(callback);
	    
	    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] { null });
	  }
	  
	  /**
	   * Floors to a whole percent, so 0.456 reads as 45.
	   */
	  public static int getSyncPercent()
	  {
	    return (int)Math.floor(syncProgress * 100.0D);
	  }	  
	  
	  /**
	   * Merges a batch under syncLock: each result whose "id" is a known contact id adds that
	   * contact's number to registeredUsers. On a finished call with a non-empty batch,
	   * unregistered contacts go to unregisteredNumbers. Every finished call then persists
	   * contacts and pushes to registered friends. Requires the three maps to be non-null and
	   * appContext to be set.
	   */
	  static void processSyncResults(ArrayList results, boolean finished)
	  {
		synchronized (syncLock)
		{
		    if ((results != null) && (results.size() > 0))
		    {
		    	for(HashMap usr : (ArrayList<HashMap>) results)
		    	{
		    		// Ids not produced by the last collectContacts run are dropped.
		    		if(!contactIdToNumber.containsKey(usr.get("id"))) continue;
		    		
	    		    registeredUsers.put(contactIdToNumber.get(usr.get("id")), usr.get("id"));	    		    
		    	}
			    
		        if (finished)
		        	for(Map.Entry<String, String> contactNumberToID : (Set<Map.Entry<String, String>>) contactIdToNumber.entrySet())
		        	{
		        	    // The entry key is the contact id and the value is the number, which is
		        	    // looked up as a registeredUsers key.
		        	    if (registeredUsers.containsKey(contactNumberToID.getValue()))
		          	      continue;

		        	    unregisteredNumbers.put(contactNumberToID.getValue(), contactNumberToID.getKey());		      
		        	}		        
		    }
		    if (!finished)
	    		return;
    		ContactsManager.persistContacts(appContext);
    		notifyFriendsJoined(appContext, false);

		}
		return;
	  }

	  /**
	   * Sends one push announcing the stored username to the channel of every key in
	   * registeredUsers, then increments a stored counter. The username comes from appContext
	   * rather than the argument, so startContactSync must have run first. With checkLoaded true,
	   * it stops when ContactsManager.ensureLoaded fails.
	   */
	  public static void notifyFriendsJoined(Context context, boolean checkLoaded)
	  {
		if(checkLoaded)
		{
			if(!ContactsManager.ensureLoaded(context, false)) return;			
		}
		
		String username = getUsername(appContext);
		if(username == null || username.equals("")) return;
					  		
	    LinkedList channels = new LinkedList();
	    
	    for (String userID : (Set<String>)registeredUsers.keySet())
	      channels.add("user_" + userID);
	    
	    sendNewContactPush(appContext, username, channels);
	    
	    int counter = PrefsStore.get(appContext, "user_notify_friends_joined_counter", 0);
	    counter++;
	    PrefsStore.put(appContext, "user_notify_friends_joined_counter", counter);
	  }

	  /**
	   * No callback is passed, so failures are neither retried nor stored in lastError. The
	   * expiration sent is 1209600, against 30 for speaker requests.
	   */
	  static void sendNewContactPush(Context context, String newUser, LinkedList channels)
	  {
	    String payload = "{\"action\": \"com.telnono.backend.services.NOTIFY_NEW_CONTACT_REGISTERED\",";
	    payload = payload + "\"new_user_number\": \"" + newUser + "\",";	    
	    payload += "\"title_notif\": \"" + context.getString(R.string.new_friend_notification_title) + "\",";
	    payload += "\"alert_notif\": \"" + context.getString(R.string.new_friend_notification_message) + "\"})";
		    
	    JSONObject payloadObject = null;
	    try
	    {
	    	payloadObject = new JSONObject(payload);
	    }
	    catch (JSONException e)
	    {
	      e.printStackTrace();
	    }
	    
	    HashMap params = new HashMap();
	    params.put("pushchannel", channels);
	    params.put("expirationtimeinterval", 1209600);
	    params.put("pushdata", payloadObject.toString());
            
        params.put("nonce", CloudUtils.createNonce(context));
	    ParseCloud.callFunctionInBackground("sendpushnotification", params);
	  }	  
	  
	  /**
	   * Interleaves the device id and the stored username, swapping which comes first at each
	   * index, then appends the rest of the longer string. For example, device id "abcd" and
	   * username "12" give "a1", then "2b", then "cd": "a12bcd". Returns null with no device id or
	   * username.
	   */
	  public static String mixDeviceIdWithUsername(Context context)
	  {
		    String deviceId = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		    String username = ParseAccountManager.getUsername(context);
		    if ((deviceId == null) || (username == null) || (username.equals("")))
		      return null;
		    
		    String mixed = "";
		    int deviceIdShorter;
		    // Equal lengths count as the device id being shorter; the tail loop then adds nothing.
		    if (deviceId.length() <= username.length())
		      deviceIdShorter = 1;
		    else
		      deviceIdShorter = 0;
		    
		    int sharedLength;
		    if (deviceIdShorter != 0)
		      sharedLength = deviceId.length();
		    else
		      sharedLength = username.length();
		    
		    int fullLength;
		    if (deviceIdShorter == 0)
		      fullLength = deviceId.length();
		    else
		      fullLength = username.length();
		    
		    for (int index = 0; index < sharedLength; index++)
		    {
		      if (index % 2 == 0)
		      {
		        mixed = mixed + deviceId.charAt(index);
		        mixed = mixed + username.charAt(index);
		      }
		      else
		      {
		        mixed = mixed + username.charAt(index);
		        mixed = mixed + deviceId.charAt(index);
		      }
		    }
		    
		    for (int index = sharedLength; index < fullLength; index++)
		      if (deviceIdShorter == 0)
		        mixed = mixed + deviceId.charAt(index);
		      else
		        mixed = mixed + username.charAt(index);
		    
		    return mixed;
	  }
	  

}
