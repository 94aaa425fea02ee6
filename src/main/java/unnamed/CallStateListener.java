/*
 * Tracks the phone's call state through telephony callbacks and drives speakerphone detection and
 * notifications from it. startListening must run first, because it stores the static appContext
 * that the callbacks use. RINGING records the caller's dialable number as the pending number once
 * per call. OFFHOOK starts speakerphone polling once per call when speaker mode is on. IDLE
 * cancels the notification, clears the pending number and resets the per-call flags. All state is
 * static, so every instance shares it, and other classes read it through the accessors.
 */
package unnamed;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.telnono.backend.services.BackendMainService;
import com.telnono.backend.services.SpeakerphoneDetector;

public class CallStateListener extends PhoneStateListener {

	public CallStateListener() {
	}

	/**
	 * A null context falls back to the service's active context. If that is also null, nothing is
	 * registered and appContext keeps its old value.
	 */
	public void startListening(Context context) {

		if (context == null) {
			context = BackendMainService.getActiveContext();
			if (context == null) {
				return;
			}
		}
		CallStateListener.appContext = context;

		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		tm.listen(this, PhoneStateListener.LISTEN_CALL_STATE);
	}

	public void stopListening(Context context) {

		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		tm.listen(this, PhoneStateListener.LISTEN_NONE);
		CallStateListener.appContext = null;
	}

	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		super.onCallStateChanged(state, incomingNumber);

		switch (state) {

			case TelephonyManager.CALL_STATE_RINGING: {

				// A RINGING event during an ongoing call leaves the state at OFFHOOK and skips the
				// pending-number step.
				if (CallStateListener.callState != TelephonyManager.CALL_STATE_OFFHOOK) {
					CallStateListener.callState = TelephonyManager.CALL_STATE_RINGING;
					if (pendingNumber == null && incomingNumber != null) {

						String dialableNumber = PhoneNumberHelper.toDialableNumber(appContext, incomingNumber, null, false);

						// The null check is repeated under pendingLock so that if two events race,
						// only the first number is kept. toDialableNumber returns null for
						// non-mobile numbers or when appContext is null, and then no number is
						// stored.
						synchronized (pendingLock) {
							if (pendingNumber == null && dialableNumber != null) {
								setPendingNumber(dialableNumber);
							}
						}
					}
					SpeakerNotifier.processPendingAsync();
				}
				break;
			}
			case TelephonyManager.CALL_STATE_OFFHOOK: {
				// The flag keeps repeated OFFHOOK events in one call from starting polling twice.
				// The arguments evaluate to 700 and 1,800,000.
				if (!speakerDetectorStarted && (appContext != null) && ParseAccountManager.isSpeakerModeOn(appContext)) {
					SpeakerphoneDetector.startPolling(appContext, 7 * 100, 30 * 60 * 1000);
					speakerDetectorStarted = true;
				}
				CallStateListener.callState = TelephonyManager.CALL_STATE_OFFHOOK;
				SpeakerNotifier.processPendingAsync();
				break;
			}
			case TelephonyManager.CALL_STATE_IDLE: {

				if (pendingNumber != null) {
					if (appContext != null) {
						SpeakerNotifier.cancelNotification(appContext, pendingNumber);
					}
				}
				// The pending number is dropped only when a call actually ends, not on an IDLE
				// event that arrives while already idle.
				if (callState != TelephonyManager.CALL_STATE_IDLE) {
					pendingNumber = null;
				}
				CallStateListener.callState = TelephonyManager.CALL_STATE_IDLE;
				CallStateListener.speakerActive = false;
				CallStateListener.detectionDone = false;
				speakerDetectorStarted = false;

				SpeakerphoneDetector.stopPolling();
				SpeakerNotifier.clearPending();

				break;
			}
		}
	}

	private static boolean speakerDetectorStarted = false;
	private static int callState = TelephonyManager.CALL_STATE_IDLE;
	private static boolean speakerActive = false;
	private static boolean detectionDone = false;
	/**
	 * Declared volatile so that getPendingNumber sees the latest value without taking pendingLock.
	 */
	private static volatile String pendingNumber = null;
	private static Context appContext = null;
	private static Object pendingLock = new Object();

	public static boolean isCallActive() {
		return (CallStateListener.callState == TelephonyManager.CALL_STATE_OFFHOOK || CallStateListener.callState == TelephonyManager.CALL_STATE_RINGING);
	}

	public static boolean getSpeakerActive() {
		return CallStateListener.speakerActive;
	}

	public static void setSpeakerActive(boolean value) {
		CallStateListener.speakerActive = value;
	}

	public static boolean getDetectionDone() {
		return CallStateListener.detectionDone;
	}

	public static void setDetectionDone(boolean value) {
		CallStateListener.detectionDone = value;
	}

	public static String getPendingNumber() {
		return CallStateListener.pendingNumber;
	}

	public static void setPendingNumber(String pendingNum) {

		synchronized (pendingLock) {
			CallStateListener.pendingNumber = pendingNum;
		}
	}
}
