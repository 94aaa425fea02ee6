/*
 * Runs ParseAccountManager.signUp on a background thread, then reports the outcome, the error key
 * and the requested username to the EventReporter on the main thread.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;

class RegisterUserTask extends AsyncTask<Void, Void, Void>{
	
	private final Context context;
    private final EventReporter callback;
    private final String username;
    /**
     * Set in doInBackground and read in onPostExecute.
     */
    private boolean success = false;
	
    RegisterUserTask(Context context, String username, EventReporter callback)
    {
    	this.context = context;
    	this.username = username;
    	this.callback = callback;
    }
    
	@Override
	protected Void doInBackground(Void... params) 
	{
		registerUser(params);
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result)
	{
		reportResult(result);		
	}
	
	protected Void registerUser(Void... params)
	{
		success = ParseAccountManager.signUp(context, username);

		return null;
	}
	
	protected void reportResult(Void result)
	{
			
		// getLastErrorKey returns null on success, so only failures carry a key such as
		// PARSE_CONNECTION_ERROR.
		callback.reportEvent(context, success, "AsyncTask_Parse_RegisterUser", ParseAccountManager.getLastErrorKey(context, success, null), username);
	}	

}
