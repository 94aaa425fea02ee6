package unnamed;

import com.telnono.backend.services.BackendMainService;
import com.telnono.backend.services.SpeakerphoneDetector;

/** Sends the speaker request for the call's number as the user's own switch to speakerphone. */
public class SpeakerphoneEventTask implements Runnable {
    final SpeakerphoneDetector detector;
    private final String number;

    public SpeakerphoneEventTask(SpeakerphoneDetector detector, String number) {
        this.detector = detector;
        this.number = number;
    }

    @Override
    public void run() {
        ParseAccountManager.sendSpeakerRequest(BackendMainService.getActiveContext(), number, false, false, true, false);
    }
}
