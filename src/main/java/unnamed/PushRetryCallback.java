/*
 * Handles the result of a sendpushnotification call: success is ignored. A failure is stored in
 * lastError and mapped to a key, and after a short blocking pause sendPushWithRetry is called
 * again with the try count raised by one. The recipient and flags are passed back unchanged, so
 * each retry targets the same channel with the same options.
 */
package unnamed;

import android.content.Context;

import com.parse.FunctionCallback;
import com.parse.ParseException;

class PushRetryCallback implements FunctionCallback<Object> {
		
	private final Context context;
	private final String toUsername;
	private final int tries;
	private final boolean isResponse;
	private final boolean pleaseRespond;
	/**
	 * Receives userPressedOn from sendPushWithRetry and passes it back in the same position.
	 */
	private final boolean isSpeakerRequest;
	private final boolean isFriend;
	
	PushRetryCallback(Context context, int tries, String toUsername, boolean isResponse, boolean pleaseRespond, boolean isSpeakerRequest, boolean isFriend) {
		this.context = context;
		this.tries = tries;
		this.toUsername = toUsername;
		this.isResponse = isResponse;
		this.pleaseRespond = pleaseRespond;
		this.isSpeakerRequest = isSpeakerRequest;
		this.isFriend = isFriend;
		
	}

    @Override
    public void done(Object result, ParseException e) 
    {
    	if (e != null) {
            
            // on error, wait briefly and try again
    		
    		ParseAccountManager.lastError = e;
    		
    		boolean success = e == null;
    		
    		String eKey = ParseAccountManager.getLastErrorKey(context, success, null);
    		
    		try {
    			  // Pauses 50 ms after try 0, 100 ms after try 1 and 150 ms after try 2, blocking
    			  // the thread that runs this callback.
    			  Thread.sleep((tries+1)*50);
    	    	} catch (InterruptedException ex) {
    	    	}
    		
    		ParseAccountManager.sendPushWithRetry((tries + 1), eKey, e.getCode(), context, toUsername, isResponse, pleaseRespond, isSpeakerRequest, isFriend);
		
        }
    	
    }
}
