/*
 * Repeater for a toast: it calls show on every tick and again when it finishes, so the message
 * stays on screen for the whole countdown.
 */
package unnamed;

import android.os.CountDownTimer;
import android.widget.Toast;

class ToastRepeatTimer extends CountDownTimer {
    final SoundInfoFragment owner;
    private final Toast toast;

    ToastRepeatTimer(SoundInfoFragment soundInfoFragment, long millisInFuture, long countDownInterval, Toast toast) {
        super(millisInFuture, countDownInterval);
        this.owner = soundInfoFragment;
        this.toast = toast;
    }
    @Override
    public void onTick(long millisUntilFinished) {toast.show();}
    @Override
    public void onFinish() {toast.show();}
}
