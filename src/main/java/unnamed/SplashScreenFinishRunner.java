package unnamed;

import com.telnono.frontend.gui.registration.TelnoNoSplashScreen;

/** The unknown-error dialog's OK: finishes the splash screen as SplashScreenFinishTask does. */
public class SplashScreenFinishRunner extends SplashScreenFinishTask {
    public SplashScreenFinishRunner(TelnoNoSplashScreen splash, EventReporter reporter) {
        super(splash, reporter);
    }
}
