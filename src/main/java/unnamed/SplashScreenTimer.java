package unnamed;

import android.os.CountDownTimer;
import android.view.View;

import com.telnono.frontend.gui.registration.TelnoNoSplashScreen;

/**
 * The splash screen's timer: once its time is up while the login check still runs, the progress
 * bar shows that work goes on.
 */
public class SplashScreenTimer extends CountDownTimer {
    private final TelnoNoSplashScreen splash;

    public SplashScreenTimer(TelnoNoSplashScreen splash, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.splash = splash;
    }

    @Override
    public void onTick(long millisUntilFinished) {}

    @Override
    public void onFinish() {
        TelnoNoSplashScreen.getProgressBar(splash).setVisibility(View.VISIBLE);
    }
}
