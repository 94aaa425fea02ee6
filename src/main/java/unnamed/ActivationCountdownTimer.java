/*
 * Counts down the wait before a resend on ActivationCodeActivity. Each tick stores the remaining
 * time there, and when time runs out the resend button takes the countdown's place.
 */
package unnamed;

import android.os.CountDownTimer;
import android.view.View;

import com.telnono.frontend.gui.registration.ActivationCodeActivity;

/** Shows the seconds left before a resend; at the end the resend button replaces the countdown. */
public class ActivationCountdownTimer extends CountDownTimer {
    private final ActivationCodeActivity activity;

    public ActivationCountdownTimer(ActivationCodeActivity activity, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.activity = activity;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        ActivationCodeActivity.setRemainingMillis(activity, millisUntilFinished);
        // Shows whole seconds, rounded down, so 4500 ms left shows "4".
        ActivationCodeActivity.getCountdownText(activity).setText(String.valueOf(millisUntilFinished / 1000));
    }

    @Override
    public void onFinish() {
        // Zero is stored so the activity holds no remaining wait.
        ActivationCodeActivity.setRemainingMillis(activity, 0);
        ActivationCodeActivity.getCountdownText(activity).setVisibility(View.GONE);
        ActivationCodeActivity.getResendButton(activity).setVisibility(View.VISIBLE);
    }
}
