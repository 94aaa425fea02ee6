/*
 * Robolectric tests of the main screen: the three-page pager with home, friends and invites tabs,
 * the dialogs and intents that list rows start, the home page's share circle and its tilting
 * icons, and the popup menu. Each test creates accounts and contacts through openMainScreen, then
 * drives the activity by clicking views. The main looper is idled so posted page changes and
 * dialog work finish before the checks run. Pages are found through the pager's
 * MainFragmentAdapter, and started intents and dialogs are read back from Robolectric shadows.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.telnono.R;
import com.telnono.frontend.gui.main.TelnoNoActivity;
import com.telnono.frontend.gui.registration.VerificationCompleteActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSensor;

public class MainScreenTest extends AppTestSupport {

    /**
     * When friend is given, that number is registered first and, after a device switch, saved as a
     * contact with + so that it matches the account. The two other contacts have local numbers
     * with no account. Registering me last leaves this user logged in, and setup() runs the
     * activity through its start-up lifecycle before it is returned.
     */
    private TelnoNoActivity openMainScreen(String friend, String me) throws Exception {
        if (friend != null) {
            setUpAccount(friend);
            newDevice();
            addContact("Frank Friend", "+" + friend);
        }
        addContact("Ann Other", "2015550141");
        addContact("Bob Other", "2015550142");
        setUpAccount(me);
        Intent intent = new Intent(app, TelnoNoActivity.class).putExtra("phoneNumber", me);
        return Robolectric.buildActivity(TelnoNoActivity.class, intent).setup().get();
    }

    /**
     * The text color of a tab view is how the selected tab is told apart: blue for the selected
     * tab, gray for the others.
     */
    private static int color(TelnoNoActivity activity, int tab) {
        return ((TextView) activity.findViewById(tab)).getCurrentTextColor();
    }

    /**
     * Picks the fragment that has a list view and is the same instance the adapter returns for
     * that page, because both the friends and the invites pages hold lists. get() throws if no
     * such fragment exists.
     */
    private static ListView list(TelnoNoActivity activity, int page) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.coreFragmentContainer);
        return (ListView) activity.getSupportFragmentManager().getFragments().stream()
            .filter(f -> f != null && f.getView() != null && f.getView().findViewById(android.R.id.list) != null
                && ((MainFragmentAdapter) pager.getAdapter()).getItem(page) == f)
            .findFirst().get().getView().findViewById(android.R.id.list);
    }

    @Test
    public void mainScreenTabsFriendsCallAndInvites() throws Exception {
        TelnoNoActivity activity = openMainScreen("12015550143", "12015550144");
        ViewPager pager = (ViewPager) activity.findViewById(R.id.coreFragmentContainer);
        // The pager opens on the home page with the home tab highlighted.
        assertEquals(0, pager.getCurrentItem());
        assertEquals(Color.parseColor("#0083CD"), color(activity, R.id.home));

        activity.findViewById(R.id.friends).performClick();
        // Idling runs the work the click posted to the main looper before the page is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(Color.parseColor("#0083CD"), color(activity, R.id.friends));
        assertEquals(Color.parseColor("#868686"), color(activity, R.id.home));
        ListView friends = list(activity, 1);
        // Only the friend's contact is listed; the two local numbers have no account.
        assertEquals(1, friends.getAdapter().getCount());
        assertEquals("Frank Friend", ((ContactsAdapter) friends.getAdapter()).getContactName(0));
        shadowOf(friends).performItemClick(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming the call dialog starts a dial intent for the friend's full number with +.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+12015550143", dial.getDataString());

        activity.findViewById(R.id.share).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pager.getCurrentItem());
        ListView invites = list(activity, 2);
        ContactsAdapter adapter = (ContactsAdapter) invites.getAdapter();
        // Three rows: the share entry first, then the two contacts with no account.
        assertEquals(3, adapter.getCount());
        assertEquals(activity.getString(R.string.share_telnono_button), adapter.getContactName(0));
        EditText search = (EditText) activity.findViewById(R.id.searchInvite);
        // The filter keeps the share entry and the one matching contact, so the count drops from 3
        // to 2; clearing the search brings back all 3.
        search.setText("ann");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, adapter.getCount());
        activity.findViewById(R.id.searchInviteClear).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, adapter.getCount());
        // Row 1 is the first contact after the share entry. Its SMS goes to the number as stored,
        // and the body names the contact.
        shadowOf(invites).performItemClick(1);
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals("sms:12015550141", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains("Ann Other"));
        // The share entry opens a chooser instead of an SMS.
        shadowOf(invites).performItemClick(0);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());

        // Back moves the pager to the home page and restores the home tab's highlight.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(Color.parseColor("#0083CD"), color(activity, R.id.home));
    }

    @Test
    public void withoutFriendsTheLonelyPageLeadsToShare() throws Exception {
        TelnoNoActivity activity = openMainScreen(null, "12015550145");
        ViewPager pager = (ViewPager) activity.findViewById(R.id.coreFragmentContainer);
        // With no friends, page 1 of the adapter is the lonely-user fragment instead of a list.
        assertTrue(((MainFragmentAdapter) pager.getAdapter()).getItem(1) instanceof LonelyUserFragment);
        activity.findViewById(R.id.friends).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Clicking its container moves the pager straight to the invites page.
        activity.findViewById(R.id.lonleyUserContainer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void homeSharesAndTiltingMovesTheIcons() throws Exception {
        // The accelerometer is added before the activity opens, so it already exists when the
        // screen sets up its sensors.
        SensorManager sensors = app.getSystemService(SensorManager.class);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        TelnoNoActivity activity = openMainScreen(null, "12015550146");
        activity.findViewById(R.id.shareCircleContainer).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The chooser wraps an ACTION_SEND intent under EXTRA_INTENT.
        assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // Zeroing both static offsets makes the icon positions depend only on the event sent
        // below.
        SpeakerFragment.portraitOffset = 0;
        SpeakerFragment.landscapeOffset = 0;
        // One event with x at -10 and y at 10. The check below expects the two icons moved equal
        // amounts in opposite directions, with the guy icon moved right.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
            .setValues(new float[] { -10, 10, 0 }).setTimestamp(1).build());
        float guy = activity.findViewById(R.id.ic_guy_id).getTranslationX();
        float girl = activity.findViewById(R.id.ic_girl_id).getTranslationX();
        assertTrue(guy > 0 && girl == -guy);
    }

    @Test
    public void menuOpensHelpLegalAboutAndMutes() throws Exception {
        TelnoNoActivity activity = openMainScreen(null, "12015550147");
        PopupMenu popup = openMenu(activity);
        click(popup, R.id.help);
        Intent help = shadowOf(activity).getNextStartedActivity();
        // doSetup is read with a default of true, so false shows that the menu set it.
        assertEquals(VerificationCompleteActivity.class.getName(), help.getComponent().getClassName());
        assertEquals(false, help.getBooleanExtra("doSetup", true));
        click(openMenu(activity), R.id.legal);
        String legal = shadowOf(activity).getNextStartedActivity().getDataString();
        assertEquals(activity.getString(R.string.legal_url), legal);
        click(openMenu(activity), R.id.about);
        String about = shadowOf(activity).getNextStartedActivity().getDataString();
        assertEquals(activity.getString(R.string.about_url), about);
        // Both pages are fetched over the network and must answer 200, so this test needs network
        // access.
        for (String page : new String[] { legal, about }) {
            assertEquals(200, ((java.net.HttpURLConnection) new java.net.URL(page).openConnection()).getResponseCode());
        }

        popup = openMenu(activity);
        // The title of item 3 shows the current state: mute while sound is on, unmute after
        // muting.
        assertEquals(activity.getString(R.string.mute), popup.getMenu().getItem(3).getTitle().toString());
        click(popup, R.id.mute);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With no Bluetooth device registered, the mute dialog offers two choices.
        assertEquals(2, dialog.getListView().getAdapter().getCount());
        // Picking the first choice and confirming turns speaker mode off. It also broadcasts the
        // disable mode and its period as string extras.
        shadowOf(dialog).clickOnItem(0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(false, ParseAccountManager.getSpeakerMode(activity));
        Intent mute = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.telnono.backend.services.CHANGE_OUTGOING_NOTIFICATIONS_MODE", mute.getAction());
        assertEquals("disable", mute.getStringExtra("user_disable_outgoing_notif_timer_mode"));
        assertEquals("3600000", mute.getStringExtra("user_disable_outgoing_notif_timer_period"));

        popup = openMenu(activity);
        assertEquals(activity.getString(R.string.unmute), popup.getMenu().getItem(3).getTitle().toString());
        // Once muted, the item turns speaker mode back on at once, with no dialog step.
        click(popup, R.id.mute);
        assertEquals(true, ParseAccountManager.getSpeakerMode(activity));

        // With a Bluetooth device recorded, the dialog gains a third choice at index 2.
        PrefsStore.put(app, "bluetooth_device_registered", true);
        click(openMenu(activity), R.id.mute);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.choice_next_ride), dialog.getListView().getAdapter().getItem(2).toString());
    }

    /**
     * Clicking the menu view builds a popup, and Robolectric keeps the latest one for the test.
     */
    private static PopupMenu openMenu(TelnoNoActivity activity) {
        activity.findViewById(R.id.menu).performClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    /**
     * Calls the popup's listener directly with the item found by id, then idles so work it posted
     * runs before the caller checks results.
     */
    private static void click(PopupMenu popup, int id) {
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
