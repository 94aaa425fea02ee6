package unnamed;

import com.telnono.frontend.gui.registration.VerificationCompleteActivity;

/** OK after a failed sign-up: setup runs again from the sign-up. */
public class VerificationAdvanceRunnable implements Runnable {
    final VerificationCompleteActivity activity;

    public VerificationAdvanceRunnable(VerificationCompleteActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.restartActivity();
    }
}
