/*
 * Loads both stored contact lists off the main thread in doInBackground. Then onPostExecute, on
 * the main thread, starts the backend when needed, opens TelnoNoActivity and finishes the splash.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.telnono.backend.services.BackendMainService;
import com.telnono.frontend.gui.main.TelnoNoActivity;
import com.telnono.frontend.gui.registration.TelnoNoSplashScreen;

/**
 * Run once the login holds: loads the stored contact lists, starts the backend service when it is
 * not running, then opens the main screen and finishes the splash screen.
 */
public class SplashScreenTask extends AsyncTask<Void, Void, Void> {
    private final TelnoNoSplashScreen splash;
    private final EventReporter reporter;

    public SplashScreenTask(TelnoNoSplashScreen splash, EventReporter reporter) {
        this.splash = splash;
        this.reporter = reporter;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Both loads finish before onPostExecute runs, so the main screen opens with the lists
        // loaded.
        ContactsManager.loadWithAppContacts(splash);
        ContactsManager.loadWithoutAppContacts(splash);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        Context appContext = splash.getApplicationContext();
        if (!ParseAccountManager.isServiceRunning(appContext, BackendMainService.class)) {
            Intent service = new Intent(appContext, BackendMainService.class);
            service.putExtra("from_main_app", true);
            splash.startService(service);
        }
        Intent mainScreen = new Intent(splash, TelnoNoActivity.class);
        // The username held by the splash screen goes to the main screen as phoneNumber.
        mainScreen.putExtra("phoneNumber", TelnoNoSplashScreen.getPendingUsername(splash));
        splash.startActivity(mainScreen);
        // Run directly rather than posted, so the timer is cancelled and the splash finished right
        // after the main screen is started.
        new SplashScreenFinishTask(splash, reporter).run();
    }
}
