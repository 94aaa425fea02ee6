/*
 * Stops the alert player when playback ends and clears SpeakerNotifier.isPlaying.
 */
package unnamed;

import android.media.MediaPlayer;

class AlertCompletionListener implements MediaPlayer.OnCompletionListener{
	@Override
	public void onCompletion(MediaPlayer mp){
		mp.stop();
		SpeakerNotifier.isPlaying = false;
	}
}
