/*
 * Starts the alert player as soon as its asynchronous prepare finishes.
 */
package unnamed;

import android.media.MediaPlayer;

class AlertPreparedListener implements MediaPlayer.OnPreparedListener{
	@Override
	public void onPrepared(MediaPlayer mp){
		mp.start();
	}
}
