package com.telnono.backend.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.PowerManager;

import unnamed.CallStateListener;
import unnamed.ParseAccountManager;
import unnamed.PollingStopTask;
import unnamed.SpeakerphoneEventTask;

/* ----------------------------------------------------------------------------
 * SpeakerphoneDetector class
 * ---------------------------------------------------------------------------- 
 * Receives a repeating alarm while a call is active and checks whether the
 * speakerphone has been switched on. When it has, the pending number is handed
 * to a task on the backend thread and polling stops.
 */

public class SpeakerphoneDetector extends BroadcastReceiver {

	/**
	 * Kept so stopPolling can rebuild the same PendingIntent to cancel. It is cleared only after a
	 * successful cancel.
	 */
	private static Context appContext = null;
	
	@Override
	public void onReceive(Context context, Intent receivedIntent) {

		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU awake during the check, since the alarm fires with
		// RTC_WAKEUP while the device may be asleep.
		PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");

		wakeLock.acquire();

		/*
		 * Wrap everything in a try/catch block in case there is an error,
		 * so the wake lock is always released.
		 */
		try {

			AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			boolean isSpeakerModeOn = ParseAccountManager.isSpeakerModeOn(context);

			if (!isSpeakerModeOn &&
					!CallStateListener.getSpeakerActive() &&
					CallStateListener.isCallActive() && 
					audioManager.isSpeakerphoneOn()) {
				
				// Marked active before posting, so later pings fail the getSpeakerActive test and
				// post no second task.
				CallStateListener.setSpeakerActive(true);

				String speakNumber = CallStateListener.getPendingNumber();

				// With no pending number, the speaker stays marked active but polling continues
				// until stopped elsewhere.
				if (speakNumber != null) {
					BackendMainService.getBackendHandler().post(new SpeakerphoneEventTask(this,speakNumber));
					stopPolling();
				}
				
			}
		} catch (Exception e) {
			// Any failure is dropped here. The lock is released on both the error path and the
			// normal path.
			wakeLock.release();
			return;
		}

		wakeLock.release();
	}

	/**
	 * Very important!
	 * Start polling the AudioManager to determine when user has switched on the Speakerphone.
	 * 
	 * @param context
	 * @param pollInterval repeat interval of the polling alarm in milliseconds
	 * @param pollDuration delay in milliseconds after which polling stops; 0 or less keeps polling
	 */
	public static void startPolling(Context context, long pollInterval, long pollDuration) {

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		Intent pingIntent = new Intent(context, SpeakerphoneDetector.class);
		// Request code 0 and this exact intent are what stopPolling matches with FLAG_NO_CREATE.
		// Starting again replaces the existing alarm.
		PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, pingIntent, 0);

		SpeakerphoneDetector.appContext = context;

		// The first ping fires immediately, then repeats every pollInterval milliseconds.
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), pollInterval, pIntent);

		if (pollDuration > 0L) {
			// new Handler() binds to the calling thread's looper, so this must be called on a
			// thread that has one.
			new Handler().postDelayed(new PollingStopTask(), pollDuration);
		}
	}

	public static void stopPolling() {
		
		if (SpeakerphoneDetector.appContext != null) {
			Intent pingIntent = new Intent(SpeakerphoneDetector.appContext, SpeakerphoneDetector.class);
			PendingIntent pIntent = PendingIntent.getBroadcast(SpeakerphoneDetector.appContext, 0 ,pingIntent, PendingIntent.FLAG_NO_CREATE);

			// When no matching PendingIntent exists, appContext is left set.
			if (pIntent != null) {
				AlarmManager alarmManager = (AlarmManager) SpeakerphoneDetector.appContext.getSystemService(Context.ALARM_SERVICE);
				alarmManager.cancel(pIntent);
				SpeakerphoneDetector.appContext = null;
			}
		}
	}
}
