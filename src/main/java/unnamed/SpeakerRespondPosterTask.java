/*
 * Sends a speaker request to one number with its own flag pattern, using the backend service's
 * context at run time. SpeakerQueryReceiver posts it when a query asks for a response.
 */
package unnamed;

import android.content.Context;

import com.telnono.backend.services.BackendMainService;

class SpeakerRespondPosterTask implements Runnable{
	private final String number;
	
	SpeakerRespondPosterTask(String number){
		this.number = number;
	}
	
	@Override
	public void run(){
		Context ctx = BackendMainService.getActiveContext();
		ParseAccountManager.sendSpeakerRequest(ctx, this.number, true, false, false, false);
	}
}
