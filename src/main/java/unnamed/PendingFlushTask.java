/*
 * Runs SpeakerNotifier.processPending on an AsyncTask pool thread.
 */
package unnamed;

import android.os.AsyncTask;

class PendingFlushTask extends AsyncTask<Void, Void, Void>{
	@Override
	protected Void doInBackground(Void... params){
		SpeakerNotifier.processPending();
		return null;
	}
}
