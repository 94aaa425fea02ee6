/*
 * Completes registerPushChannel's subscription. On success it links the installation to the
 * current user's object id once, saving synchronously. It then reports to the EventReporter, if
 * one was given, whether both steps worked, with a key from getLastErrorKey.
 */
package unnamed;

import android.content.Context;

import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.parse.SaveCallback;

class RegisterChannelCallback implements SaveCallback {

	private final EventReporter callback;
	private final Context context;
	private boolean subscribed = false;
	
	RegisterChannelCallback(EventReporter callback, Context context) {
	    this.callback = callback;
	    this.context = context;
	}
	
    @Override
    public void done(ParseException e) 
    {
    	ParseAccountManager.lastError = e;
		
		if(e == null)
		{
			subscribed = true;
			
			//associate the installation with the current user once
			if(!(ParseInstallation.getCurrentInstallation().containsKey("associated_user")))
			{	     
				// Skipped when the key already exists, so later subscriptions keep the first
				// linked user.
				ParseInstallation.getCurrentInstallation().addUnique("associated_user", ParseUser.getCurrentUser().getObjectId());
	     
				try {
					ParseInstallation.getCurrentInstallation().save();
				} catch (ParseException ee) {
					ParseAccountManager.lastError = ee;
					// A failed save counts as a failed registration even though the subscription
					// itself succeeded.
					subscribed = false;
				}
			}
		}
		
		if(callback != null)
		{
			String errorKey = ParseAccountManager.getLastErrorKey(context, subscribed, null);		    
			callback.reportEvent(context, subscribed, "AsyncTask_Parse_RegisterChannel", errorKey);
		}
    }
}
