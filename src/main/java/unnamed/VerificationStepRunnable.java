/*
 * Retries the push channel subscription for the activity when its error dialog's OK is pressed.
 * The activity is both the context and the receiver of the result.
 */
package unnamed;

import com.telnono.frontend.gui.registration.VerificationCompleteActivity;

/** OK after a failed push channel subscription: subscribes again. */
public class VerificationStepRunnable implements Runnable {
    final VerificationCompleteActivity activity;

    public VerificationStepRunnable(VerificationCompleteActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        ParseAccountManager.registerPushChannel(activity, activity);
    }
}
