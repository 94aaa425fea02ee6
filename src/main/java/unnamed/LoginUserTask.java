/*
 * Runs ParseAccountManager.logInUser in the background and turns its numeric result into a success
 * flag and a description key for the EventReporter on the main thread.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;

class LoginUserTask extends AsyncTask<Void, Void, Void>
{
	private final Context context;
    private final EventReporter callback;
    private final String username;
    /**
     * Set in doInBackground and read in onPostExecute; the codes are those documented on
     * logInUser.
     */
    private int loginResult = 0;
    
    LoginUserTask(Context context, String username, EventReporter callback)
    {
    	this.context = context;
    	this.username = username;
    	this.callback = callback;
    }
    
	@Override
	protected Void doInBackground(Void... params) 
	{
		logInUser(params);
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result)
	{
		reportLogin(result);
	}
	
	protected Void logInUser(Void... params){
		
		loginResult = ParseAccountManager.logInUser(context, username);
		return null;
	}
	
	protected void reportLogin(Void result)
	{
		String description = null;
		
		// Codes 0 and 3 use the stored error, passing the username so a wrong-credentials check
		// looks up this name. Code 2 has its own key, and code 1, the only success, sends no key.
		// For code 0 lastError is null, so the key is null too.
		if(loginResult == 0 || loginResult == 3) description = ParseAccountManager.getLastErrorKey(context, false, username);
	    
		else if(loginResult == 2) description = "PARSE_USER_NAME_EXISTS_BUT_NO_HASH";

		callback.reportEvent(context, loginResult == 1, "AsyncTask_Parse_LoginUser", description, username);
	}
}
