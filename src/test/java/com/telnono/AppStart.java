/*
 * Starts the whole app under Robolectric against the local backend and prints the screens it
 * reaches. It first runs the backend's start script, then sets up the contacts provider and a US
 * SIM. Next it builds the splash activity and prints it. It then idles the main looper until the
 * splash starts another activity, builds that activity from the started intent and prints it too.
 * Printing walks the view tree depth-first and lists the text of each visible, non-empty TextView.
 */
package com.telnono;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telnono.frontend.gui.registration.TelnoNoSplashScreen;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ContactsProviderStandIn;

/**
 * The README's start command: Robolectric, the Android host here, creates TelnoNoMainApp and the
 * launcher activity as Android would (with the local backend running) and prints each screen
 * reached: the activity and its visible texts.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The script must exit 0; any other exit code stops the run before any activity exists.
        if (new ProcessBuilder("bash", "stubs/parse-server/start.sh").inheritIO().start().waitFor() != 0) {
            throw new IllegalStateException("the local backend did not start");
        }
        // Contacts queries from the app resolve to this provider class through the
        // "com.android.contacts" authority.
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, "com.android.contacts");
        TelephonyManager tm = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
        shadowOf(tm).setSimCountryIso("us");
        shadowOf(tm).setDeviceId("358240051111110");
        Activity screen = Robolectric.buildActivity(TelnoNoSplashScreen.class).setup().get();
        print(screen);
        // This gives the splash at most 100 rounds of idle plus 50 ms (about 5 s). If no activity
        // is started in that time, the method returns without printing a second screen.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null) {
                // The next activity is built from the class named in the intent's component, with
                // the intent itself, so it sees the same extras the splash passed.
                print(Robolectric.buildActivity((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get());
                return;
            }
            Thread.sleep(50);
        }
    }

    private static void print(Activity activity) {
        StringBuilder texts = new StringBuilder();
        collect(activity.getWindow().getDecorView(), texts);
        System.out.println("Screen: " + activity.getClass().getSimpleName() + texts);
    }

    private static void collect(View view, StringBuilder texts) {
        // A hidden view is skipped together with all of its children, so texts inside a gone
        // layout are never printed.
        if (view.getVisibility() != View.VISIBLE) return;
        // Each text is put on its own indented line in brackets, for example "\n  [Next]", after
        // the "Screen: <ActivityName>" header.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n  [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
