/*
 * Drives account setup through VerificationCompleteActivity on the local backend and checks what
 * it leaves on the server, in the preferences and in the static sync state. The tests cover a new
 * user whose contacts include a registered friend, a sign-up that fails while the server is down
 * and is retried from the error dialog, and a contact sync of 51 numbers. A further test walks the
 * help pages with no setup. Where earlier test data may remain, a test uses a phone number of its
 * own, and push checks only read lines written after a recorded count.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.telnono.R;
import com.telnono.backend.services.BackendMainService;
import com.telnono.frontend.gui.main.TelnoNoActivity;
import com.telnono.frontend.gui.registration.VerificationCompleteActivity;

import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountSetupTest extends AppTestSupport {

    /**
     * Reads the current text of a TextView in the activity, as a String for comparing with
     * resource strings.
     */
    private static String text(VerificationCompleteActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Clicks the progress button until the pager reaches page index 3. The loop has no limit of
     * its own, so if a click stopped advancing the page, the test would hang here rather than
     * fail.
     */
    private static void clickThroughPages(VerificationCompleteActivity activity) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
        while (pager.getCurrentItem() < 3) {
            activity.findViewById(R.id.progress_bar_text).performClick();
            // Idling after each click lets the work posted by the click run before the page index
            // is read again.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void newUserFinishesSetupWithFriendsMatchedAndReachesTheMainScreen() throws Exception {
        // The friend signs up first, then newDevice forgets that user so the same device can act
        // as the new user. The server keeps the friend's account.
        setUpAccount("12015550121");
        newDevice();
        long rowA = addContact("Alice", "(201) 555-0121");
        // Of the three contacts only Alice's number belongs to a registered user, so the other two
        // must end up in the unregistered index.
        addContact("Nob One", "201-555-0122");
        addContact("Nob Two", "+1 201 555 0123");
        // The push count is read before the new user's setup, so awaitPush looks only at pushes
        // this setup caused.
        int pushes = lines("pushes.jsonl").size();
        VerificationCompleteActivity activity = setUpAccount("12015550124");

        assertEquals(1, find("_User", "{\"username\":\"12015550124\"}").length());
        // The username_hashed row stores CloudUtils.hash of the bare number, and exactly one row
        // must contain it.
        assertEquals(1, find("username_hashed", "{\"un\":{\"$all\":[\"" + CloudUtils.hash("12015550124") + "\"]}}").length());
        assertTrue(find("_Installation", "{\"channels\":{\"$all\":[\"user_12015550124\"]}}").length() > 0);
        // Alice's number was entered as "(201) 555-0121" but must come back as "12015550121". The
        // index therefore holds numbers in this normalized form, here with the US country code
        // taken from the SIM.
        assertEquals(Collections.singletonMap("Alice", new HashSet<>(Collections.singleton("12015550121"))), ContactsManager.getIndex(app, false));
        TreeMap others = ContactsManager.getIndex(app, true);
        assertEquals(new HashSet<>(java.util.Arrays.asList("Nob One", "Nob Two")), others.keySet());
        assertEquals("0%", text(activity, R.id.progress_bar_percentage_complete));
        // The flag's default of true is passed, so a missing key would fail this check; setup must
        // have written false.
        assertFalse((Boolean) PrefsStore.get(app, "user_stopped_final_regis_activity", true));
        // registeredUsers maps a registered number to the contacts row id, kept as a String.
        assertEquals(String.valueOf(rowA), ParseAccountManager.registeredUsers.get("12015550121"));
        // The friend hears of the new user.
        JSONObject push = awaitPush(pushes, "com.telnono.backend.services.NOTIFY_NEW_CONTACT_REGISTERED");
        assertEquals("12015550124", push.getJSONObject("data").getString("new_user_number"));
        assertTrue(push.get("channels").toString().contains("user_12015550121"));

        clickThroughPages(activity);
        // On the last page the button reads "done". One more click leaves the walkthrough.
        assertEquals(activity.getString(R.string.action_done), text(activity, R.id.progress_bar_text));
        activity.findViewById(R.id.progress_bar_text).performClick();
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(TelnoNoActivity.class.getName(), main.getComponent().getClassName());
        // The main screen gets the number without the leading "+" that the setup intent carried.
        assertEquals("12015550124", main.getStringExtra("phoneNumber"));
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(BackendMainService.class.getName(), service.getComponent().getClassName());
        assertTrue(service.getBooleanExtra("from_main_app", false));
    }

    @Test
    public void failedSignUpShowsTheErrorAndOkRetriesIt() throws Exception {
        // The server is stopped before the activity is built, so the sign-up fails. The short
        // retry delay set in setUpDevice makes the failure show within waitUntil's 20 s.
        stopServer();
        Intent intent = new Intent(app, VerificationCompleteActivity.class)
            .putExtra("phoneNumber", "+12015550125").putExtra("isRegistrationNeeded", true);
        VerificationCompleteActivity activity = Robolectric.buildActivity(VerificationCompleteActivity.class, intent).setup().get();
        // The button reads "next" at once, whether or not the setup in the background has
        // succeeded.
        assertEquals(activity.getString(R.string.action_next_fragment), text(activity, R.id.progress_bar_text));
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.error_register_user), shadowOf(dialog).getTitle().toString());
        // The server comes back before OK is pressed, so the retry that OK starts can succeed.
        startServer();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // OK finishes this activity and starts a new one with the same extras, including the "+"
        // number.
        Intent again = shadowOf(activity).getNextStartedActivity();
        assertEquals("+12015550125", again.getStringExtra("phoneNumber"));
        Robolectric.buildActivity(VerificationCompleteActivity.class, again).setup();
        // The restarted activity's setup must both finish and create exactly one user for the
        // number.
        waitUntil(() -> !(Boolean) PrefsStore.get(app, "user_stopped_final_regis_activity", true));
        assertEquals(1, find("_User", "{\"username\":\"12015550125\"}").length());
    }

    @Test
    public void contactsAreCheckedInBatchesUntilTheLastItemCounterReachesTheTotal() throws Exception {
        // This creates 51 contacts with numbers 2015551100 to 2015551150, none of which is
        // registered on the server.
        for (int i = 0; i < 51; i++) addContact("Person " + i, "2015551" + (100 + i));
        RecordingReporter reporter = new RecordingReporter();
        // Only the username preference is set; the sync runs without an account being set up
        // first.
        PrefsStore.put(app, "username", "12015550126");
        ParseAccountManager.startContactSync(app, reporter);
        waitUntil(() -> reporter.task != null);
        assertEquals("AsyncTask_Parse_CloudCode", reporter.task);
        assertTrue(reporter.success);
        // Once the sync has finished, the percent stays at 98, not 100, for these 51 contacts.
        assertEquals(98, ParseAccountManager.getSyncPercent());
        assertEquals(51, ParseAccountManager.unregisteredNumbers.size());
        assertEquals(0, ParseAccountManager.registeredUsers.size());
    }

    /**
     * Records the last event reported. The fields are volatile because the report may come from a
     * background thread while the test thread polls. task is written last, so once waitUntil sees
     * it set, success and status are visible too.
     */
    static class RecordingReporter implements EventReporter {
        volatile String task;
        volatile boolean success;
        volatile String status;

        @Override
        public void reportEvent(android.content.Context context, boolean success, String task, String status, String... args) {
            this.success = success;
            this.status = status;
            this.task = task;
        }
    }

    @Test
    public void helpWalksThePagesWithoutSetup() throws Exception {
        int users = find("_User", "{}").length();
        Intent intent = new Intent(app, VerificationCompleteActivity.class).putExtra("doSetup", false);
        VerificationCompleteActivity activity = Robolectric.buildActivity(VerificationCompleteActivity.class, intent).setup().get();
        assertEquals(activity.getString(R.string.action_next_fragment), text(activity, R.id.progress_bar_text));
        clickThroughPages(activity);
        // The "bob calls lynda" page shows its toast and prepares the sound.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(activity.getString(R.string.walkthrough_sound_info),
            ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.messageToastBottom)).getText().toString());
        assertTrue(SpeakerNotifier.isPlaying);
        activity.findViewById(R.id.progress_bar_text).performClick();
        assertEquals(TelnoNoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The pause gives a sign-up that was started by mistake time to reach the server before
        // the users are counted against the earlier number.
        Thread.sleep(300);
        assertEquals(users, find("_User", "{}").length());
    }
}
