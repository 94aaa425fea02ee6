/*
 * Drives the speaker-notification flow end to end by switching one test process between saved
 * device snapshots, firing Bluetooth, outgoing-call and push broadcasts, and setting the shadow
 * telephony call state. Each device is prepared once with snapshotAfterSetUp and later brought
 * back by switchTo, which destroys the running backend service first, so only one service handles
 * broadcasts at a time. Sent pushes are read back from the pushes.jsonl log: a test counts its
 * lines before an action, then awaits a newer entry with the wanted action. The tests cover the
 * QUERY_SPEAKER request and its reply, the error notification, the polling alarm's lifetime and
 * which incoming events are shown.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.telnono.backend.services.BackendMainService;
import com.telnono.backend.services.SpeakerphoneDetector;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

public class SpeakerEventsTest extends AppTestSupport {
    static final String A = "12015550161";
    static final String B = "12015550162";
    private ServiceController<BackendMainService> service;

    @After
    public void stopBackend() {
        // After the service goes, an idle call state is reported through a fresh
        // CallStateListener, so state left by a call still active in one test does not reach the
        // next.
        if (service != null) service.destroy();
        CallStateListener listener = new CallStateListener();
        listener.onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, null);
    }

    /**
     * The previous service is destroyed before the device's saved state is restored, so the new
     * service starts from that state alone.
     */
    private void switchTo(Map<String, ?> device) throws Exception {
        if (service != null) service.destroy();
        restore(device);
        service = startBackend(new Intent());
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Calling waitUntil with a condition that is already true gives the queued broadcast
        // handling a chance to run before the caller checks results.
        waitUntil(() -> true);
    }

    private void call(int state, String number) {
        // Setting the shadow call state notifies the registered listeners, and idling the main
        // looper runs the work they post before the test goes on.
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(state, number);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private NotificationManager notifications() {
        return app.getSystemService(NotificationManager.class);
    }

    private void deliverPush(JSONObject data) {
        // Mimics an incoming push by sending the RECEIVE intent to this package only, with the
        // payload as a JSON string in the com.parse.Data extra.
        broadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName()).putExtra("com.parse.Data", data.toString()));
    }

    @Test
    public void outgoingCallWithBluetoothAsksTheCalleeWhoRepliesAndIsAlerted() throws Exception {
        addContact("Anna", "+" + A);
        addContact("Ben", "+" + B);
        // Both devices are snapshotted up front; the test then switches between them within one
        // process.
        Map<String, ?> deviceA = snapshotAfterSetUp(A);
        Map<String, ?> deviceB = snapshotAfterSetUp(B);

        switchTo(deviceA);
        // With Bluetooth connected the request asks for a reply, so please_respond is yes below;
        // the third test shows no after a disconnect.
        broadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
        // Only pushes logged after this count are searched, so an older QUERY_SPEAKER cannot
        // satisfy awaitPush.
        int pushes = lines("pushes.jsonl").size();
        // The dialled number is locally formatted and lacks the country code, yet the push must
        // reach B's channel, so the backend has to resolve it to B's full number.
        broadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "(201) 555-0162"));
        JSONObject push = awaitPush(pushes, "com.telnono.backend.services.QUERY_SPEAKER");
        assertTrue(push.get("channels").toString().contains("user_" + B));
        JSONObject data = push.getJSONObject("data");
        assertEquals("com.telnono.backend.services.QUERY_SPEAKER", data.getString("action"));
        assertEquals(A, data.getString("from_username"));
        assertEquals(B, data.getString("to_username"));
        assertEquals("yes", data.getString("speaker"));
        assertEquals("yes", data.getString("please_respond"));

        switchTo(deviceB);
        broadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
        // B needs a ringing call from A in place before the request arrives, and Bluetooth is on,
        // so B sends the reply checked below.
        call(TelephonyManager.CALL_STATE_RINGING, "+" + A);
        int replies = lines("pushes.jsonl").size();
        deliverPush(data);
        JSONObject reply = awaitPush(replies, "com.telnono.backend.services.QUERY_RESPONSE_SPEAKER");
        assertTrue(reply.get("channels").toString().contains("user_" + A));
        call(TelephonyManager.CALL_STATE_OFFHOOK, "+" + A);
        // The notification id is the hashCode of the remote user's number, so each remote user
        // gets one notification.
        waitUntil(() -> shadowOf(notifications()).getNotification(A.hashCode()) != null);
        Notification shown = shadowOf(notifications()).getNotification(A.hashCode());
        assertEquals("Anna is on speaker", shadowOf(shown).getContentTitle().toString());
        waitUntil(() -> ShadowToast.shownToastCount() > 0);
        assertTrue(SpeakerNotifier.isPlaying);
        // Going idle must both cancel that notification and clear the sender SpeakerNotifier keeps
        // in a static field.
        call(TelephonyManager.CALL_STATE_IDLE, null);
        assertNull(shadowOf(notifications()).getNotification(A.hashCode()));
        assertNull(getStatic(SpeakerNotifier.class, "fromUsername"));
    }

    /**
     * Starts a fresh device, registers the number and returns the saved state; tests that need the
     * peer only as a registered account ignore the result.
     */
    private Map<String, ?> snapshotAfterSetUp(String number) throws Exception {
        newDevice();
        setUpAccount(number);
        return snapshot();
    }

    @Test
    public void unansweredRequestShowsTheErrorNotificationWhichATapClears() throws Exception {
        addContact("Ben", "+" + "12015550163");
        snapshotAfterSetUp("12015550163");
        Map<String, ?> deviceA = snapshotAfterSetUp("12015550164");
        switchTo(deviceA);
        // With the server stopped the request gets no answer, so the error notification with id 1
        // appears.
        stopServer();
        broadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "2015550163"));
        waitUntil(() -> shadowOf(notifications()).getNotification(1) != null);
        Notification error = shadowOf(notifications()).getNotification(1);
        assertEquals(app.getString(com.telnono.R.string.on_speaker_notification_error_title), shadowOf(error).getContentTitle().toString());
        // Sending the content intent stands for a tap, which must remove the notification.
        error.contentIntent.send();
        waitUntil(() -> shadowOf(notifications()).getNotification(1) == null);
        // The error toast runs on the backend thread: let it run before this test's device goes.
        java.util.concurrent.CountDownLatch drained = new java.util.concurrent.CountDownLatch(1);
        // Every backend task queued before this countDown has run once the latch opens.
        BackendMainService.getBackendHandler().post(drained::countDown);
        assertTrue(drained.await(10, java.util.concurrent.TimeUnit.SECONDS));
    }

    @Test
    public void switchingTheSpeakerphoneOnSendsARequestAndStopsPolling() throws Exception {
        addContact("Ben", "+" + "12015550165");
        snapshotAfterSetUp("12015550165");
        switchTo(snapshotAfterSetUp("12015550166"));
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        broadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
        int before = lines("pushes.jsonl").size();
        broadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "2015550165"));
        awaitPush(before, "com.telnono.backend.services.QUERY_SPEAKER");
        // Going off-hook with Bluetooth on schedules the polling alarm.
        call(TelephonyManager.CALL_STATE_OFFHOOK, null);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
        broadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        // After Bluetooth drops, turning the speakerphone on and running the detector directly
        // sends a new request that reports speaker yes but asks for no reply, and the polling
        // alarm is cancelled.
        app.getSystemService(AudioManager.class).setSpeakerphoneOn(true);
        int pushes = lines("pushes.jsonl").size();
        new SpeakerphoneDetector().onReceive(app, new Intent());
        JSONObject data = awaitPush(pushes, "com.telnono.backend.services.QUERY_SPEAKER").getJSONObject("data");
        assertEquals("no", data.getString("please_respond"));
        assertEquals("yes", data.getString("speaker"));
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void pollingStopsAfterThirtyMinutes() throws Exception {
        // The flag is written straight to prefs and the listener registered without the service,
        // so only the polling logic runs.
        PrefsStore.put(app, "bluetooth_connected", true);
        new CallStateListener().startListening(app);
        call(TelephonyManager.CALL_STATE_OFFHOOK, null);
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
        // idleFor advances the main-looper clock by 30 minutes, running the delayed work due in
        // that window, after which no alarm may remain.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void eventsAreShownOnlyWhenCurrentForMeAndSpeakerModeAllowsReplies() throws Exception {
        addContact("Anna", "+" + "12015550167");
        Map<String, ?> device = snapshotAfterSetUp("12015550168");
        switchTo(device);
        // The timestamp comes from the server clock, so the event counts as current.
        String now = ParseAccountManager.getServerTimestamp().toString();
        JSONObject event = new JSONObject().put("action", "com.telnono.backend.services.QUERY_SPEAKER").put("timestamp", now)
            .put("please_respond", "yes").put("from_username", "12015550167").put("to_username", "12015550168")
            .put("speaker", "yes").put("title_notif", "%%% is on speaker").put("alert_notif", "on speaker");
        // Speaker mode off (no Bluetooth): no reply.
        int pushes = lines("pushes.jsonl").size();
        call(TelephonyManager.CALL_STATE_RINGING, "+12015550167");
        // As in a new process, the contact maps load from storage; the sender has no account.
        ParseAccountManager.registeredUsers = null;
        ParseAccountManager.unregisteredNumbers = null;
        deliverPush(event);
        // Delivering the push reloads the maps and records the sender as an unregistered number.
        assertTrue(ParseAccountManager.unregisteredNumbers.containsKey("12015550167"));
        call(TelephonyManager.CALL_STATE_OFFHOOK, null);
        waitUntil(() -> shadowOf(notifications()).getNotification("12015550167".hashCode()) != null);
        // The fixed sleep gives any reply time to reach the log before the check that none was
        // sent.
        Thread.sleep(500);
        for (JSONObject push : lines("pushes.jsonl").subList(pushes, lines("pushes.jsonl").size())) {
            assertFalse(push.toString().contains("QUERY_RESPONSE_SPEAKER"));
        }
        call(TelephonyManager.CALL_STATE_IDLE, null);

        // A push for another user is not shown.
        call(TelephonyManager.CALL_STATE_RINGING, "+12015550167");
        // A copy of the event, made through its JSON string, addressed to a different user.
        deliverPush(new JSONObject(event.toString()).put("to_username", "12015550169"));
        call(TelephonyManager.CALL_STATE_OFFHOOK, null);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(notifications()).getNotification("12015550167".hashCode()));
        call(TelephonyManager.CALL_STATE_IDLE, null);

        // An event older than 30 s is not shown.
        String old = new java.sql.Timestamp(ParseAccountManager.getServerTimestamp().getTime() - 60000).toString();
        call(TelephonyManager.CALL_STATE_RINGING, "+12015550167");
        deliverPush(new JSONObject(event.toString()).put("timestamp", old));
        call(TelephonyManager.CALL_STATE_OFFHOOK, null);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(notifications()).getNotification("12015550167".hashCode()));

        // A push without the speaker key is dropped.
        JSONObject partial = new JSONObject(event.toString());
        partial.remove("speaker");
        // Nothing is asserted afterwards; this step passes as long as delivery raises no
        // exception.
        deliverPush(partial);
    }
}
