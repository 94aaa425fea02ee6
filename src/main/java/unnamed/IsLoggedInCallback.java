/*
 * Receives the result of refreshing the cached user from the server and reports it as
 * AsyncTask_Parse_IsUserLogined. Success means no ParseException. An error is stored in lastError
 * and mapped to a key; a null key or a connection error is passed on as it is, and other keys are
 * replaced.
 */
package unnamed;

import android.content.Context;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

class IsLoggedInCallback implements GetCallback<ParseObject> {

	private final Context context;
	private final EventReporter callback;

	IsLoggedInCallback(Context context, EventReporter callback)
	{
		this.context = context;
	    this.callback = callback;
	}	

	@Override
	public void done(ParseObject user, ParseException e) 
	{
		// The cast relies on the fetched object being the ParseUser that checkLoggedInAsync
		// fetched.
		handleResult((ParseUser)user, e);
	}
	
	public void handleResult(ParseUser user, ParseException e)
	{		
		boolean success = false;
		
		String eKey = null;
		
		// Stored first so that getLastErrorKey below reads this error.
		ParseAccountManager.lastError = e;
		
		if(e != null)
		{			
		    eKey = ParseAccountManager.getLastErrorKey(context, false, null);
		    
		    // A null key or a connection error leaves eKey unchanged and keeps the session, so a
		    // network failure does not log the user out.
		    if(eKey == null || eKey.equals("PARSE_CONNECTION_ERROR"))
		    {
		    }
		    else
		    {
		    	// Other keys become UNKNOWN_ERROR. The exception is OBJECT_NOT_FOUND with the
		    	// stored username not found on the server: then the user is logged out and the key
		    	// is PARSE_USER_DOESNT_EXIST.
		    	if(e.getCode() == ParseException.OBJECT_NOT_FOUND)
			    {		    		
			    	if(!ParseAccountManager.usernameExists(context, null))
			    	{
			    		ParseAccountManager.logOut(context);
			    		eKey = "PARSE_USER_DOESNT_EXIST";
			    	}
			    	
			    	else eKey = "UNKNOWN_ERROR";
			    }
			    else eKey = "UNKNOWN_ERROR";
		    }

		}
		else
		{
			success = true;
		}		
		
		callback.reportEvent(context, success, "AsyncTask_Parse_IsUserLogined", eKey);
	}
}
