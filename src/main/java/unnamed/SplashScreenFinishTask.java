package unnamed;

import android.os.CountDownTimer;

import com.telnono.frontend.gui.registration.TelnoNoSplashScreen;

/** Stops the splash screen's timer and finishes it, so the user can open the app again. */
public class SplashScreenFinishTask implements Runnable {
    final TelnoNoSplashScreen splash;
    final EventReporter reporter;

    public SplashScreenFinishTask(TelnoNoSplashScreen splash, EventReporter reporter) {
        this.splash = splash;
        this.reporter = reporter;
    }

    @Override
    public void run() {
        CountDownTimer timer = TelnoNoSplashScreen.getSplashTimer(splash);
        if (timer != null) timer.cancel();
        splash.finish();
    }
}
