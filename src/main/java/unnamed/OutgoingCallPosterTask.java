/*
 * Sends a speaker request for one dialled number, using the context BackendMainService holds when
 * the task runs on its handler.
 */
package unnamed;

import android.content.Context;

import com.telnono.backend.services.BackendMainService;

class OutgoingCallPosterTask implements Runnable{
	private final String number;
	
	OutgoingCallPosterTask(String number){
		this.number = number;
	}
	
	@Override
	public void run(){
		Context ctx = BackendMainService.getActiveContext();
		ParseAccountManager.sendSpeakerRequest(ctx, this.number, false, true, false, true);
	}
}
