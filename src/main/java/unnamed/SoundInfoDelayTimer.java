/*
 * One-shot delay used by SoundInfoFragment. When it runs out, it shows the sound info toast and
 * prepares the speaker player, but only if an activity can be found.
 */
package unnamed;

import android.os.CountDownTimer;

class SoundInfoDelayTimer extends CountDownTimer {
    final SoundInfoFragment owner;

    SoundInfoDelayTimer(SoundInfoFragment soundInfoFragment, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.owner = soundInfoFragment;
    }
    @Override
    public void onTick(long millisUntilFinished) {}
    @Override
    public void onFinish() {
        // If onDetach cleared the cached activity, getActivity is tried again. If that is also
        // null, nothing is shown.
        if (owner.activity == null)
            owner.activity = owner.getActivity();
        if (owner.activity != null) {
            owner.showSoundInfoToast(owner.activity);
            SpeakerNotifier.preparePlayer(owner.activity);
        }
        cancel();
    }
}
