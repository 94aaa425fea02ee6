/*
 * Switches the Parse session with ParseAccountManager.becomeUser on a background thread. Then, on
 * the main thread, it reports the result to the EventReporter with an error key and the stored
 * username.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;

class ImpersonateUserTask extends AsyncTask<Void, Void, Void>
{
	private final Context context;
    private final EventReporter callback;
    private final String username;
    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask runs these in that order.
     */
    private boolean becomeResult = false;
    		
    ImpersonateUserTask(Context context, String username, EventReporter callback)
    {
    	this.context = context;
    	this.username = username;
    	this.callback = callback;
    }
	
	@Override
	protected Void doInBackground(Void... params) {
		becomeUser(params);
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result)
	{
		reportBecome(result);
	}
	
	protected Void becomeUser(Void... params)
	{
		becomeResult = ParseAccountManager.becomeUser(context, username);
		return null;
	}
	
	protected void reportBecome(Void result)
	{			
	    String description = ParseAccountManager.getLastErrorKey(context, becomeResult, null);
	
	    // When the error is not a connection error and the stored username is no longer found on
	    // the server, the task logs out before reporting.
	    if(description != null &&  !description.equals("PARSE_CONNECTION_ERROR") && !ParseAccountManager.usernameExists(context, null))
	    {
	    	ParseAccountManager.logOut(context);
	    }	
		
	    // The key and username are read after any logOut call, so they reflect what that call left
	    // behind.
	    callback.reportEvent(context, becomeResult, "AsyncTask_Parse_ImpersonateUser", ParseAccountManager.getLastErrorKey(context, becomeResult, null), ParseAccountManager.getUsername(context));
	}

}
