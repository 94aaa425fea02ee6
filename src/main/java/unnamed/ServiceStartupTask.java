/*
 * Runs the backend service's startup sequence in stages. One-time setup is skipped on restart.
 * Then it registers a receiver and a contacts observer, restores the stored session or retries
 * login with growing waits, registers push and the server time offset after a successful login,
 * and finally registers the call-related receivers, the call-state listener and the pending
 * contact queue. service.running is checked between stages so that a stop aborts the rest. The
 * later receivers are registered whether or not login succeeded.
 */
package unnamed;

import android.content.IntentFilter;
import android.provider.ContactsContract;

import com.telnono.backend.services.BackendMainService;

import java.util.TimeZone;

public class ServiceStartupTask implements Runnable {
	final BackendMainService service;
	private final boolean isRestart;

	public ServiceStartupTask(BackendMainService backendMainService, boolean restart) {
		this.service = backendMainService;
		this.isRestart = restart;
	}

	@Override
	public void run() {

		if (service.running == false) {
			return;
		}

		if (!isRestart) {
			// Changes the default time zone for the whole process, not just this task.
			TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
			ParseAccountManager.initParse(BackendMainService.getServiceContext());
			ParseAccountManager.setSpeakerMode(BackendMainService.getServiceContext(), PrefsStore.get(BackendMainService.getServiceContext(), "speaker_outbound_notifications_mode", true));
		}

		// register receiver for changes of the outgoing notifications mode
		service.registerReceiver(BackendMainService.getOutgoingNotifier(), new IntentFilter("com.telnono.backend.services.CHANGE_OUTGOING_NOTIFICATIONS_MODE"));
		// start observing for new connected contacts
		service.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, false, BackendMainService.getContentObserver());

		// restore the outgoing notifications disable timer
		if (PrefsStore.get(BackendMainService.getServiceContext(), "user_disable_outgoing_notif_timer_mode", false)) {
			OutgoingNotifDisableTimer.restoreTimer(BackendMainService.getServiceContext());
		}

		if (service.running == false) {
			return;
		}

		String sessionToken = PrefsStore.get(BackendMainService.getServiceContext(), "session_token", "");
		boolean loginSuccess = false;
		int reconnectInterval = 500;

		// recover stored session
		if (sessionToken != null && !sessionToken.equals("")) {
			loginSuccess = ParseAccountManager.becomeUser(BackendMainService.getServiceContext(), sessionToken);
		}

		// if no stored session, keep trying re-connection in background until success or the service stops running
		while (!loginSuccess) {

			String username = PrefsStore.get(BackendMainService.getServiceContext(), "username", "");
			// Without a stored username the loop exits with loginSuccess false. The later stages
			// still run, but the push and time-offset steps are skipped.
			if (username == null || username.equals("")) {
				break; //cannot recover
			}

			int ret = ParseAccountManager.logInUser(BackendMainService.getServiceContext(), username);
			// Only a return value of 1 counts as a successful login.
			loginSuccess = (ret == 1) ? true : false;

			if (loginSuccess == false) {

				// wait (a bit longer each time...up to 1 min) and then retry
				try {
					Thread.sleep(reconnectInterval);
				} catch (InterruptedException e) {
				}

				// Successive waits are 500, 1500, 4500, 13500 and 40500 ms, then 121500 is capped
				// to 60000 and stays there.
				reconnectInterval *= 3;
				if (reconnectInterval > 60 * 1000) {
					reconnectInterval = 60 * 1000;
				}
			}

			if (service.running == false) {
				return; //give up now
			}
		}

		if (service.running == false) {
			return;
		}

		if (loginSuccess) {

			// register push channel
			ParseAccountManager.registerPushChannel(BackendMainService.getServiceContext(), null);

			ParseAccountManager.updateServerTimeOffset(BackendMainService.getServiceContext());
		}

		if (service.running == false) {
			return;
		}

		service.registerReceiver(BackendMainService.getOutgoingCallReceiver(), new IntentFilter("android.intent.action.NEW_OUTGOING_CALL"));

		// One receiver handles three actions, each registered with its own filter.
		service.registerReceiver(BackendMainService.getSpeakerQueryReceiver(), new IntentFilter("com.telnono.backend.services.QUERY_SPEAKER"));

		service.registerReceiver(BackendMainService.getSpeakerQueryReceiver(), new IntentFilter("com.telnono.backend.services.QUERY_RESPONSE_SPEAKER"));

		service.registerReceiver(BackendMainService.getSpeakerQueryReceiver(), new IntentFilter("com.telnono.backend.services.NOTIFY_NEW_CONTACT_REGISTERED"));

		BackendMainService.getCallStateListener().startListening(BackendMainService.getServiceContext());

		PendingContactQueue.start(BackendMainService.getServiceContext());
		SpeakerNotifier.playAlert(BackendMainService.getServiceContext(), true);

		if (service.running == false) {
			return;
		}
		int counter = PrefsStore.get(BackendMainService.getServiceContext(), "user_notify_friends_joined_counter", 0);
		// Together these conditions mean the counter equals exactly 1.
		if (counter > 0 && counter < 2) {
			ParseAccountManager.notifyFriendsJoined(BackendMainService.getServiceContext(), true);
			return;
		}
		return;
	}
}
