/*
 * Tests BackendMainService, which a BOOT_COMPLETED broadcast starts through a receiver. boot sends
 * that broadcast, takes the started intent, and starts the service with startBackend. The service
 * must log the user in again, refresh the server time offset and register its receivers, which it
 * removes on destroy. The other tests send Bluetooth and mute-mode broadcasts and check the
 * speaker mode that ParseAccountManager reports and stores, including a timed mute kept across a
 * restart. send and mute each idle the main looper once, so the broadcast has been handled before
 * the next assertion.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.parse.ParseUser;
import com.telnono.backend.services.BackendMainService;

import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

public class BackendServiceTest extends AppTestSupport {
    /**
     * Set by boot or by a test; stopService destroys it after each test, so its receivers do not
     * stay registered into the next one.
     */
    private ServiceController<BackendMainService> service;

    @After
    public void stopService() {
        if (service != null) service.destroy();
    }

    /**
     * Collects the actions of every registered receiver's filter into one set.
     */
    private Set<String> registeredActions() {
        Set<String> actions = new HashSet<>();
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            for (Iterator<String> it = wrapper.getIntentFilter().actionsIterator(); it.hasNext(); ) actions.add(it.next());
        }
        return actions;
    }

    /** Starts the service as BOOT_COMPLETED does and waits for its startup task. */
    private void boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        waitUntil(() -> shadowOf(app).peekNextStartedService() != null);
        Intent start = shadowOf(app).getNextStartedService();
        // The extra shows the intent came from the boot receiver and not from the app's own start.
        assertTrue(start.getBooleanExtra("from_boot_service", false));
        service = startBackend(start);
    }

    private void send(String action) {
        app.sendBroadcast(new Intent(action));
        // Idles the main looper once, so the receivers registered by the service handle the
        // broadcast before the method returns.
        waitUntil(() -> true);
    }

    private void mute(String mode, long period) {
        Intent intent = new Intent("com.telnono.backend.services.CHANGE_OUTGOING_NOTIFICATIONS_MODE");
        intent.putExtra("user_disable_outgoing_notif_timer_mode", mode);
        // The period is sent as a String in milliseconds, not as a long extra.
        intent.putExtra("user_disable_outgoing_notif_timer_period", Long.toString(period));
        app.sendBroadcast(intent);
        waitUntil(() -> true);
    }

    @Test
    public void bootStartsTheServiceWhichLogsInAndRegistersItsReceivers() throws Exception {
        setUpAccount("12015550151");
        // A wrong offset is stored first, so the check after boot proves the service measured it
        // again.
        PrefsStore.put(app, "user_last_diff_local_server_time", 99999999L);
        ParseUser.logOut();
        // Clearing the SDK user and the app's cached user leaves the service only the stored
        // preferences to log in with.
        setStatic(ParseAccountManager.class, "currentUser", null);
        boot();
        assertEquals("12015550151", ParseUser.getCurrentUser().getUsername());
        assertTrue(registeredActions().containsAll(java.util.Arrays.asList("android.intent.action.NEW_OUTGOING_CALL",
            "com.telnono.backend.services.QUERY_SPEAKER", "com.telnono.backend.services.QUERY_RESPONSE_SPEAKER",
            "com.telnono.backend.services.CHANGE_OUTGOING_NOTIFICATIONS_MODE")));
        assertTrue(Math.abs((Long) PrefsStore.get(app, "user_last_diff_local_server_time", 0L)) < 5000);
        assertTrue(find("_Installation", "{\"channels\":{\"$all\":[\"user_12015550151\"]}}").length() > 0);
        service.destroy();
        service = null;
        // Destroying the service unregisters its receivers.
        assertFalse(registeredActions().contains("com.telnono.backend.services.QUERY_SPEAKER"));
    }

    @Test
    public void staleSessionTokenLogsInWithTheUsername() throws Exception {
        setUpAccount("12015550152");
        ParseUser.logOut();
        // "r:stale" is not a valid session, so the service must log in with the username instead
        // and store the new token.
        PrefsStore.put(app, "session_token", "r:stale");
        boot();
        assertEquals("12015550152", ParseUser.getCurrentUser().getUsername());
        assertEquals(ParseUser.getCurrentUser().getSessionToken(), PrefsStore.get(app, "session_token", ""));
    }

    @Test
    public void bluetoothConnectionTurnsSpeakerModeOnAndEndsANextRideMute() throws Exception {
        boot();
        // On a fresh device the speaker mode is off, with no Bluetooth device recorded.
        assertFalse(ParseAccountManager.isSpeakerModeOn(app));
        assertFalse(BluetoothReceiver.isDeviceRegistered(app));
        send(BluetoothDevice.ACTION_ACL_CONNECTED);
        assertTrue(ParseAccountManager.isSpeakerModeOn(app));
        assertTrue(BluetoothReceiver.isDeviceRegistered(app));
        // A disable with period 0 turns speaker mode off until Bluetooth next connects.
        mute("disable", 0);
        assertFalse(ParseAccountManager.isSpeakerModeOn(app));
        send(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        assertFalse(BluetoothReceiver.isConnected(app));
        send(BluetoothDevice.ACTION_ACL_CONNECTED);
        // Reconnecting turns speaker mode on again, so the period-0 mute lasted only until the
        // next connection.
        assertTrue(ParseAccountManager.isSpeakerModeOn(app));
    }

    @Test
    public void timedMuteIsKeptAcrossARestartAndEnableEndsIt() throws Exception {
        boot();
        // 3600000 ms is a one-hour mute, stored as the remaining time.
        mute("disable", 3600000);
        assertFalse(ParseAccountManager.getSpeakerMode(app));
        // A new process reads the stored mode.
        setStatic(ParseAccountManager.class, "speakerNotificationsMode", true);
        assertFalse(ParseAccountManager.getSpeakerMode(app));
        assertEquals(3600000L, (long) PrefsStore.get(app, "user_disable_outgoing_notif_timer_remaining", 0L));
        service.destroy();
        ParseAccountManager.setSpeakerMode(app, true);
        // The service restarts without the boot extra, and within waitUntil's 20 s it must turn
        // the mode back off from the stored mute, after setSpeakerMode turned it on.
        service = Robolectric.buildService(BackendMainService.class, new Intent()).create().startCommand(0, 1);
        waitUntil(() -> !ParseAccountManager.getSpeakerMode(app));
        assertTrue((Boolean) PrefsStore.get(app, "user_disable_outgoing_notif_timer_mode", false));
        // A repeated mode broadcast within a second is dropped; an outgoing call does not count.
        setStatic(TimestampStore.class, "timestamps", new java.util.HashMap());
        // The last mode change is dated 10 s back, so the enable below is outside the one-second
        // window and is applied.
        TimestampStore.recordTimestamp("com.telnono.backend.services.CHANGE_OUTGOING_NOTIFICATIONS_MODE", new Timestamp(System.currentTimeMillis() - 10000));
        // A fresh outgoing-call timestamp must not block the mode broadcast, since only the mode's
        // own timestamp counts.
        TimestampStore.recordTimestamp("com.telnono.backend.services.OUTGOING_CALL_ACTION", new Timestamp(System.currentTimeMillis()));
        mute("enable", -1);
        assertTrue(ParseAccountManager.getSpeakerMode(app));
        // This disable comes within a second of the enable, so it is dropped and the mode stays
        // on.
        mute("disable", 3600000);
        assertTrue(ParseAccountManager.getSpeakerMode(app));
    }
}
