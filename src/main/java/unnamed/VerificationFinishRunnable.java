package unnamed;

import com.telnono.frontend.gui.registration.VerificationCompleteActivity;

/** OK after a failed contact sync: syncs the contacts again. */
public class VerificationFinishRunnable implements Runnable {
    final VerificationCompleteActivity activity;

    public VerificationFinishRunnable(VerificationCompleteActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        ParseAccountManager.startContactSync(activity, activity);
    }
}
