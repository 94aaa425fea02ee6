/*
 * Checks app start against the local Parse Server. The first test uses the server time offset that
 * ParseAccountManager stores. The second registers the device for one user and adds two other
 * installations through the REST API. It then sends two new-contact pushes: one with no channels,
 * which must produce no push line, and one to the user's channel, which must reach only this
 * device's installation.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.parse.ParseInstallation;
import com.telnono.backend.TelnoNoMainApp;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;

public class AppStartTest extends AppTestSupport {

    @Test
    public void appStartInitialisesParseAgainstTheLocalServer() throws Exception {
        // Robolectric created the application class declared by the app, so its start-up code ran
        // before this test.
        assertTrue(app instanceof TelnoNoMainApp);
        PrefsStore.put(app, "username", "12015550101");
        ParseAccountManager.updateServerTimeOffset(app);
        long offset = PrefsStore.get(app, "user_last_diff_local_server_time", -1L);
        // The offset is the difference between local and server time in milliseconds. Against a
        // server on the same host it must stay under 5 s, and the -1 default fails the check if
        // nothing was stored.
        assertTrue("offset " + offset, Math.abs(offset) < 5000 && ParseAccountManager.lastError == null);
    }

    @Test
    public void pushReachesOnlyTheInstallationsOnItsChannel() throws Exception {
        // Setting up the account subscribes this device's installation to the channel
        // user_12015550191.
        setUpAccount("12015550191");
        // Another user's phone, and a phone with the app but no account (no channels).
        for (String other : new String[] { "\"other-phone\",\"channels\":[\"user_19999999999\"]", "\"no-account-phone\"" }) {
            // Posts straight to the installations endpoint with the app id and client key headers,
            // as another device would.
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:1337/parse/installations").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("X-Parse-Application-Id", "b6becd2748b62b6381fa04de50f2fc2c");
            c.setRequestProperty("X-Parse-Client-Key", "2c20c877054ea25d524779f5aeaa8e81");
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(("{\"deviceType\":\"android\",\"installationId\":" + other + "}").getBytes(StandardCharsets.UTF_8));
            // The server answers 201 Created for each new installation.
            assertEquals(201, c.getResponseCode());
        }
        int pushes = lines("pushes.jsonl").size();
        // A user without friends: an empty channel list reaches no one.
        ParseAccountManager.sendNewContactPush(app, "12015550193", new LinkedList<>());
        // An empty channel list must not produce any push line. The second lets a wrongly sent
        // push reach the file before the check.
        Thread.sleep(1000);
        LinkedList<String> channels = new LinkedList<>();
        channels.add("user_12015550191");
        ParseAccountManager.sendNewContactPush(app, "12015550192", channels);
        JSONObject push = awaitPush(pushes, "12015550192");
        // This extra pause allows any late push line for the first number to appear before the
        // file is searched for it.
        Thread.sleep(300);
        assertFalse(lines("pushes.jsonl").toString().contains("12015550193"));
        JSONArray reached = push.getJSONArray("installations");
        // Only one installation is reached: the other phone is on another channel, and the third
        // installation has no channels.
        assertEquals(1, reached.length());
        assertEquals(ParseInstallation.getCurrentInstallation().getInstallationId(), reached.getJSONObject(0).getString("installationId"));
        assertEquals("com.telnono.backend.services.NOTIFY_NEW_CONTACT_REGISTERED", push.getJSONObject("data").getString("action"));
    }
}
