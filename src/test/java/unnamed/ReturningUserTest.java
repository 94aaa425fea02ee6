/*
 * Robolectric tests of what the splash screen does on a device that already holds an account. They
 * cover opening the main screen and starting the backend service, recovering from a stale session
 * token and reporting an unreachable server. They also cover returning to the welcome screen when
 * the account is gone or registration was abandoned. Each test sets up account state, then launch
 * builds the splash and polls until it starts an activity or shows a dialog.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.parse.ParseUser;
import com.telnono.R;
import com.telnono.backend.services.BackendMainService;
import com.telnono.frontend.gui.main.TelnoNoActivity;
import com.telnono.frontend.gui.registration.TelnoNoSplashScreen;
import com.telnono.frontend.gui.registration.WelcomeActivity;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class ReturningUserTest extends AppTestSupport {

    /**
     * The one-element array hands the built splash back to callers that need it, while the method
     * returns the next started intent. That intent is null when only a dialog appeared.
     */
    private Intent launch(TelnoNoSplashScreen[] splash) {
        splash[0] = Robolectric.buildActivity(TelnoNoSplashScreen.class).setup().get();
        waitUntil(() -> shadowOf(splash[0]).peekNextStartedActivity() != null || ShadowAlertDialog.getLatestAlertDialog() != null);
        return shadowOf(splash[0]).getNextStartedActivity();
    }

    @Test
    public void registeredUserGoesFromTheSplashToTheMainScreenAndTheServiceStarts() throws Exception {
        setUpAccount("12015550131");
        TelnoNoSplashScreen[] splash = new TelnoNoSplashScreen[1];
        Intent main = launch(splash);
        assertEquals(TelnoNoActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("12015550131", main.getStringExtra("phoneNumber"));
        Intent service = shadowOf(splash[0]).getNextStartedService();
        assertEquals(BackendMainService.class.getName(), service.getComponent().getClassName());
        assertTrue(splash[0].isFinishing());
    }

    @Test
    public void staleSessionTokenFallsBackToTheUsernameLogin() throws Exception {
        setUpAccount("12015550132");
        // Logging out and storing a stale token means the stored token cannot restore the session.
        // The check below shows the stored token replaced by the current session's token.
        ParseUser.logOut();
        PrefsStore.put(app, "session_token", "r:stale");
        Intent main = launch(new TelnoNoSplashScreen[1]);
        assertEquals(TelnoNoActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(ParseUser.getCurrentUser().getSessionToken(), PrefsStore.get(app, "session_token", ""));
    }

    @Test
    public void unreachableServerShowsTheConnectionErrorAndOkFinishesTheSplash() throws Exception {
        setUpAccount("12015550133");
        // With the server stopped, login cannot complete, so the splash shows its connection error
        // dialog instead of moving on.
        stopServer();
        TelnoNoSplashScreen[] splash = new TelnoNoSplashScreen[1];
        launch(splash);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(splash[0].getString(R.string.main_login_connection_error_message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash[0].isFinishing());
    }

    @Test
    public void userDeletedOnTheServerStartsAgainAtWelcome() throws Exception {
        setUpAccount("12015550134");
        // Deletes the user directly through the local server's REST interface with the master key.
        // The device still holds a login for an account that no longer exists.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:1337/parse/users/" + ParseUser.getCurrentUser().getObjectId()).openConnection();
        c.setRequestMethod("DELETE");
        c.setRequestProperty("X-Parse-Application-Id", "b6becd2748b62b6381fa04de50f2fc2c");
        c.setRequestProperty("X-Parse-Master-Key", "local-master-key-for-cloud-code");
        assertEquals(200, c.getResponseCode());
        Intent next = launch(new TelnoNoSplashScreen[1]);
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void abandonedRegistrationDropsTheLogin() throws Exception {
        setUpAccount("12015550135");
        // With this flag set, the splash drops the stored login: the username preference ends up
        // empty and the flow restarts at the welcome screen.
        PrefsStore.put(app, "user_stopped_final_regis_activity", true);
        Intent next = launch(new TelnoNoSplashScreen[1]);
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("", PrefsStore.get(app, "username", ""));
    }
}
