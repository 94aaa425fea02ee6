/*
 * A background loop shows the contact sync's percent in the activity. It polls about four times a
 * second, posting each value to the UI thread, and stops when the cloud code has succeeded or the
 * activity is finishing.
 */
package unnamed;

import android.os.AsyncTask;

import com.telnono.frontend.gui.registration.VerificationCompleteActivity;

/** While setup runs, shows the contact sync's percent until the cloud code has succeeded. */
public class VerificationProgressTask extends AsyncTask<Void, Void, Void> {
    private final VerificationCompleteActivity activity;

    public VerificationProgressTask(VerificationCompleteActivity activity) {
        this.activity = activity;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // The activity finishing is checked too, so a setup that never succeeds does not leave
        // this loop running after the screen is gone.
        while (!VerificationCompleteActivity.isCloudCodeSucceeded(activity) && !activity.isFinishing()) {
            final String percent = ParseAccountManager.getSyncPercent() + "%";
            // The text view may only be changed on the UI thread. The percent string is built here
            // first, so the posted Runnable shows the value read on this pass.
            VerificationCompleteActivity.getUiHandler(activity).post(new Runnable() {
                @Override
                public void run() {
                    VerificationCompleteActivity.getPercentText(activity).setText(percent);
                }
            });
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                // Interruption ends the loop quietly; later sync percents are then no longer
                // shown.
                return null;
            }
        }
        return null;
    }
}
