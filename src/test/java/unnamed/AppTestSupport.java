/*
 * Shared set-up for the Robolectric tests. Before each test it starts the local Parse Server and
 * empties four server classes the first time round. It also shortens the SDK's retry delay,
 * installs the contacts provider, sets a US SIM and a media clip length, and resets the app's
 * static and stored state with newDevice. Tests then use find to read server objects with the
 * master key, lines and awaitPush to read what the server writes to its data files, and waitUntil
 * to run the main looper while they wait. Contacts, preference snapshots, the backend service and
 * account setup each have a helper.
 */
package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import com.parse.ParseUser;
import com.telnono.frontend.gui.registration.VerificationCompleteActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.ContactsProviderStandIn;

/** What the tests share: the local backend, the device (SIM, device id, contacts) and waiting. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
    /**
     * start.sh is in this directory; the data directory holds server.pid and the .jsonl files the
     * server writes.
     */
    static final File SERVER = new File("stubs/parse-server");
    static final File DATA = new File(SERVER, "data");
    /**
     * Set after the first purge, so later tests in the same run see data left by earlier ones.
     * This is why tests use distinct numbers and compare counts against a value read before they
     * act.
     */
    private static boolean purged = false;

    Application app;

    @Before
    public void setUpDevice() throws Exception {
        // The start script runs before every test, so it must exit 0 when the server is already
        // up, or every later test fails at once.
        startServer();
        if (!purged) {
            for (String cls : new String[] { "_User", "_Installation", "_Session", "username_hashed" }) {
                HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:1337/parse/purge/" + cls).openConnection();
                c.setRequestMethod("DELETE");
                c.setRequestProperty("X-Parse-Application-Id", "b6becd2748b62b6381fa04de50f2fc2c");
                c.setRequestProperty("X-Parse-Master-Key", "local-master-key-for-cloud-code");
                // Reading the response code sends the DELETE; the status itself is not checked.
                c.getResponseCode();
            }
            purged = true;
        }
        // The SDK's network retries wait 1 s, 2 s, 4 s...: shorter here, so a stopped server fails fast.
        setStatic(Class.forName("com.parse.ParseRequest"), "defaultInitialRetryDelay", 20L);
        // app must be set before newDevice, which clears the preferences through it.
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, "com.android.contacts");
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setSimCountryIso("us");
        // The SIM country decides how contact numbers are normalized; the tests expect "us", for
        // example "(201) 555-0121" becoming "12015550121".
        shadowOf(tm).setDeviceId("358240051111110");
        // The device plays the app's sound as a half-second clip.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(500, 0));
        newDevice();
    }

    /** Forgets the user and what the app keeps in static fields, as a fresh process would. */
    void newDevice() throws Exception {
        // The SDK's user is logged out first; the app's own cached currentUser is cleared below by
        // reflection.
        ParseUser.logOut();
        PrefsStore.clear(app);
        // The sync's static results and progress go back to null and 0, so a test sees only its
        // own sync.
        ParseAccountManager.registeredUsers = null;
        ParseAccountManager.unregisteredNumbers = null;
        ParseAccountManager.sortedRegistered = null;
        ParseAccountManager.sortedUnregistered = null;
        ParseAccountManager.contactIdToNumber = null;
        ParseAccountManager.syncProgress = 0;
        // Private static fields are reset through setStatic because the test cannot assign them
        // directly.
        setStatic(ParseAccountManager.class, "currentUser", null);
        // The speaker mode cached in memory goes back to true, the value a fresh process would
        // start from.
        setStatic(ParseAccountManager.class, "speakerNotificationsMode", true);
        setStatic(VerificationCompleteActivity.class, "setupStarted", false);
        setStatic(VerificationCodeManager.class, "cachedTokenHash", null);
        setStatic(TimestampStore.class, "timestamps", new java.util.HashMap());
        setStatic(PendingContactQueue.class, "queue", null);
        PendingContactQueue.context = null;
        SpeakerNotifier.clearPending();
        CallStateListener.setPendingNumber(null);
    }

    /** Objects of a class on the server that match a where clause, read with the master key. */
    static org.json.JSONArray find(String cls, String where) throws Exception {
        // A class name starting with "_" maps to its REST path, for example "_User" to "users" and
        // "_Installation" to "installations". Any other class goes under "classes/", for example
        // "classes/username_hashed".
        String path = cls.startsWith("_") ? cls.substring(1).toLowerCase() + "s" : "classes/" + cls;
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:1337/parse/" + path + "?where="
            + java.net.URLEncoder.encode(where, "UTF-8")).openConnection();
        c.setRequestProperty("X-Parse-Application-Id", "b6becd2748b62b6381fa04de50f2fc2c");
        c.setRequestProperty("X-Parse-Master-Key", "local-master-key-for-cloud-code");
        // getInputStream throws on an HTTP error, so a failed query fails the test instead of
        // returning an empty array.
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("results");
    }

    /**
     * The field must be static because null is passed as the instance. A boxed value is unboxed
     * into a primitive field of the matching type.
     */
    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /** Idles the main looper until the condition holds (20 s at most). */
    static void waitUntil(BooleanSupplier condition) {
        // The deadline is 20 s of wall time, whatever happens on the looper.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Idling before each check runs callbacks posted to the main thread, such as an
            // AsyncTask's onPostExecute, so their effects are visible. waitUntil(() -> true)
            // therefore idles the looper once and returns.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupted wait fails the test instead of going on.
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("condition not met in time");
    }

    static void run(String... command) throws Exception {
        // inheritIO sends the command's output to the test log; any non-zero exit throws with the
        // command line in the message.
        Process p = new ProcessBuilder(command).inheritIO().start();
        if (p.waitFor() != 0) throw new AssertionError(String.join(" ", command) + " failed");
    }

    static void startServer() throws Exception {
        run("bash", new File(SERVER, "start.sh").getPath());
    }

    /** Stops Parse Server alone, as a lost connection would look to the app. */
    static void stopServer() throws Exception {
        File pid = new File(DATA, "server.pid");
        // The kill is followed by a poll of the health endpoint every 0.1 s until curl fails, so
        // the method returns only once the server no longer answers. ";" means the poll runs even
        // if kill fails.
        run("bash", "-c", "kill $(cat " + pid + ") ; while curl -sf http://127.0.0.1:1337/parse/health >/dev/null; do sleep 0.1; done");
    }

    /** Lines a stand-in wrote to pushes.jsonl or sms-outbox.jsonl. */
    static List<JSONObject> lines(String file) {
        List<JSONObject> result = new ArrayList<>();
        File f = new File(DATA, file);
        // A file that does not exist yet reads as no lines, so a count taken before the first push
        // is 0.
        if (!f.exists()) return result;
        try {
            // Each line must hold one JSON object; a line that does not parse fails the test.
            for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) result.add(new JSONObject(line));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return result;
    }

    /** The first push after the first `after` lines that mentions the text (an action, a number). */
    static JSONObject awaitPush(int after, String text) {
        // A one-element array lets the lambda hand back the push it found, since it cannot assign
        // a local variable.
        JSONObject[] found = new JSONObject[1];
        waitUntil(() -> {
            List<JSONObject> pushes = lines("pushes.jsonl");
            for (JSONObject push : pushes.subList(Math.min(after, pushes.size()), pushes.size())) {
                // The text is matched anywhere in the serialized push, so an action name or a
                // phone number both work.
                if (push.toString().contains(text)) {
                    found[0] = push;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Adds a contact with one phone row; returns the row id. */
    long addContact(String name, String number) {
        ContentValues values = new ContentValues();
        // The columns are display_name and data1, data1 being the number column of a phone row.
        values.put("display_name", name);
        values.put("data1", number);
        Uri row = app.getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, values);
        // The new row's id is the last segment of the returned Uri.
        return Long.parseLong(row.getLastPathSegment());
    }

    /** What a device keeps for its user: the preferences (a second device is this one restored). */
    java.util.Map<String, ?> snapshot() {
        // The map is copied, so later preference changes do not alter the snapshot.
        return new java.util.HashMap<>(app.getSharedPreferences("telnono_prefs", 0).getAll());
    }

    void restore(java.util.Map<String, ?> prefs) throws Exception {
        // newDevice clears every preference first, so after this the device holds exactly the
        // snapshot.
        newDevice();
        for (java.util.Map.Entry<String, ?> entry : prefs.entrySet()) PrefsStore.put(app, entry.getKey(), entry.getValue());
    }

    /** Starts BackendMainService and waits until its startup task has registered the receivers. */
    org.robolectric.android.controller.ServiceController<com.telnono.backend.services.BackendMainService> startBackend(android.content.Intent intent) {
        org.robolectric.android.controller.ServiceController<com.telnono.backend.services.BackendMainService> service =
            Robolectric.buildService(com.telnono.backend.services.BackendMainService.class, intent).create().startCommand(0, 1);
        // The service registers its receivers in a startup task rather than in onCreate, so the
        // wait ends when a receiver for the new-contact action appears.
        waitUntil(() -> shadowOf(app).getRegisteredReceivers().stream()
            .anyMatch(w -> w.getIntentFilter().hasAction("com.telnono.backend.services.NOTIFY_NEW_CONTACT_REGISTERED")));
        return service;
    }

    /** Account setup through VerificationCompleteActivity, as after a verified code. */
    VerificationCompleteActivity setUpAccount(String number) {
        // The number gets a leading "+", as a verified phone number would have.
        android.content.Intent intent = new android.content.Intent(app, VerificationCompleteActivity.class)
            .putExtra("phoneNumber", "+" + number).putExtra("isRegistrationNeeded", true);
        ActivityController<VerificationCompleteActivity> controller = Robolectric.buildActivity(VerificationCompleteActivity.class, intent).setup();
        VerificationCompleteActivity activity = controller.get();
        // The flag is read with a default of true, so the wait only ends once setup has written
        // false.
        waitUntil(() -> !(Boolean) PrefsStore.get(app, "user_stopped_final_regis_activity", true));
        return activity;
    }
}
