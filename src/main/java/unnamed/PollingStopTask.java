package unnamed;

import com.telnono.backend.services.SpeakerphoneDetector;

/** Stops the speakerphone polling once its time is up. */
public class PollingStopTask implements Runnable {
    @Override
    public void run() {
        SpeakerphoneDetector.stopPolling();
    }
}
