/*
 * Robolectric tests of how the contacts sync sorts phone contacts into a friends index and an
 * invites index as the contacts provider changes, as push broadcasts arrive and as a retry queue
 * runs. Most tests register a friend's account, switch to a new device, register this user and
 * start the backend service. They then change contacts through the content resolver and poll until
 * the indexes show the change. The contacts-updated flag is shared state: tests clear it before a
 * change and wait for it after. The service controller is destroyed after each test that started
 * one.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.ContactsContract;

import com.telnono.backend.services.BackendMainService;

import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ServiceController;

public class ContactChangesTest extends AppTestSupport {
    private ServiceController<BackendMainService> service;

    @After
    public void stopBackend() {
        // Tests that never call setUp leave service null, so the guard skips destroy for them.
        if (service != null) service.destroy();
    }

    /** A registered friend elsewhere, then this device's user with the backend service running. */
    private void setUp(String friend, String me) throws Exception {
        setUpAccount(friend);
        newDevice();
        setUpAccount(me);
        // Cleared before the service starts so a later wait on isContactsUpdated only passes once
        // the flag has been set again after this point.
        ContactsManager.setContactsUpdated(app, false);
        service = startBackend(new Intent());
    }

    /**
     * Static, so it reaches the application through Robolectric rather than the app field.
     * unregistered true checks the invites index and false the friends index; a null index counts
     * as not listed.
     */
    private static boolean listed(boolean unregistered, String name) {
        TreeMap index = ContactsManager.getIndex(org.robolectric.RuntimeEnvironment.getApplication(), unregistered);
        return index != null && index.containsKey(name);
    }

    /**
     * Edits one phone data row, chosen by its _id, through the provider, the same route a user's
     * edit would take.
     */
    private void update(long row, String column, String value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        app.getContentResolver().update(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, values, "_id = ?", new String[] { String.valueOf(row) });
    }

    @Test
    public void addedContactsAreCheckedAndFiled() throws Exception {
        setUp("12015550171", "12015550172");
        // The count taken before the contact is added marks where new pushes start.
        int pushes = lines("pushes.jsonl").size();
        // Written with + and the friend's country code, this number matches the friend's account
        // and lands in friends; the local number below has no account and lands in invites.
        addContact("Fay Friend", "+12015550171");
        waitUntil(() -> listed(false, "Fay Friend") && ContactsManager.isContactsUpdated(app));
        addContact("Nora Nobody", "2015550173");
        waitUntil(() -> listed(true, "Nora Nobody"));
        // The friend hears that they are now in this user's contacts.
        JSONObject push = awaitPush(pushes, "com.telnono.backend.services.NOTIFY_NEW_CONTACT_REGISTERED");
        assertTrue(push.get("channels").toString().contains("user_12015550171"));
    }

    @Test
    public void deletedAndEditedContactsAreReflected() throws Exception {
        // Added before the service starts, so these contacts are present for its first pass
        // instead of arriving as changes.
        addContact("Old Name", "2015550174");
        long gone = addContact("Gone Soon", "2015550175");
        long goneToo = addContact("Gone Too", "2015550179");
        long moved = addContact("Moving Number", "2015550176");
        setUp("12015550177", "12015550178");
        // The row of the contact to rename was not kept, so rows 1 to 99 are scanned for the one
        // with that display name; 1 is the fallback if none matches.
        long renamed = 1;
        for (long row = 1; row < 100; row++) if (ContactsManager.contactExists(app, String.valueOf(row)) && "Old Name".equals(ContactsManager.queryDisplayName(app, String.valueOf(row)))) renamed = row;
        assertTrue(listed(true, "Gone Soon") && listed(true, "Gone Too"));
        // Two contacts deleted in one change both leave the list.
        app.getContentResolver().delete(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "_id IN (?, ?)", new String[] { String.valueOf(gone), String.valueOf(goneToo) });
        waitUntil(() -> ContactsManager.isContactsUpdated(app));
        assertFalse(listed(true, "Gone Soon") || listed(true, "Gone Too"));

        // Reset so the wait below reflects the rename and not the earlier deletion.
        ContactsManager.setContactsUpdated(app, false);
        update(renamed, "display_name", "New Name");
        waitUntil(() -> listed(true, "New Name") && ContactsManager.isContactsUpdated(app));
        assertFalse(listed(true, "Old Name"));

        // The number now belongs to a registered user: it is checked again and becomes a friend.
        update(moved, "data1", "+12015550177");
        waitUntil(() -> listed(false, "Moving Number"));
        // The old number in its dialable form, the ten local digits with 1 in front, is no longer
        // held as unregistered.
        assertFalse(ParseAccountManager.unregisteredNumbers.containsKey("12015550176"));
    }

    /**
     * Reads the private static queue by reflection, and a null queue counts as empty. A reflection
     * failure is rethrown as an AssertionError, so callers need no throws clause.
     */
    private static int queued() {
        try {
            java.util.Queue queue = (java.util.Queue) getStatic(PendingContactQueue.class, "queue");
            return queue == null ? 0 : queue.size();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void failedCheckIsQueuedAndRetried() throws Exception {
        setUp("12015550179", "12015550180");
        // With the server down, the check of the new contact fails and the contact goes onto the
        // retry queue.
        stopServer();
        addContact("Queued Friend", "+12015550179");
        // Both the copy stored in preferences and the in-memory queue must hold the entry before
        // the retry runs.
        waitUntil(() -> !"".equals(PrefsStore.get(app, "user_contacts_insert_queue", "")) && queued() > 0);
        assertFalse(listed(false, "Queued Friend"));
        startServer();
        // Runs on the test thread, so its result can be asserted as soon as it returns.
        new PendingContactQueue().run();
        assertTrue(listed(false, "Queued Friend"));
        assertTrue(queued() == 0);
        // A stored queue that cannot be read takes no entry and has none to retry.
        setStatic(PendingContactQueue.class, "queue", null);
        PrefsStore.put(app, "user_contacts_insert_queue", "AAAA");
        PendingContactQueue.enqueue("12015550179", "1###EMPTY###EMPTY");
        new PendingContactQueue().run();
        assertTrue(queued() == 0);
    }

    @Test
    public void numbersWithoutTheirCountryCodeGetTheSimCountrys() {
        // An Italian mobile number may begin with 39, the Italian code itself.
        assertEquals("393921234567", PhoneNumberHelper.toDialableNumber(app, "3921234567", "+39", false));
        // An 11-digit number that already starts with 1 comes back unchanged under +1 and is not
        // prefixed again.
        assertEquals("12015550171", PhoneNumberHelper.toDialableNumber(app, "12015550171", "+1", false));
    }

    @Test
    public void newContactRegisteredPushMovesTheNumberToFriends() throws Exception {
        long row = addContact("Late Joiner", "2015550181");
        setUp("12015550182", "12015550183");
        // Added before the service started and with no account behind it, the number begins in
        // invites.
        assertTrue(listed(true, "Late Joiner"));
        // The %%% in the title is replaced by the contact's display name, as the notification
        // check below shows.
        JSONObject data = new JSONObject().put("action", "com.telnono.backend.services.NOTIFY_NEW_CONTACT_REGISTERED")
            .put("new_user_number", "12015550181").put("title_notif", "%%% uses TelnoNo").put("alert_notif", "Your friend joined TelnoNo.");
        // Sent as the push library's receive broadcast, limited to this app's package, with the
        // payload under com.parse.Data.
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName()).putExtra("com.parse.Data", data.toString()));
        waitUntil(() -> listed(false, "Late Joiner"));
        assertFalse(listed(true, "Late Joiner"));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        boolean named = false;
        // The check passes if any posted notification has the filled-in title.
        for (Notification n : shadowOf(manager).getAllNotifications()) named |= "Late Joiner uses TelnoNo".equals(shadowOf(n).getContentTitle().toString());
        assertTrue(named);
        // Checked again through the retry queue, a number with no account goes back to invites.
        PendingContactQueue.enqueue("12015550181", row + "###EMPTY###EMPTY");
        new PendingContactQueue().run();
        assertTrue(listed(true, "Late Joiner"));
        assertFalse(listed(false, "Late Joiner"));
    }
}
