package com.telnono.backend.services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;

import unnamed.BluetoothReceiver;
import unnamed.CallStateListener;
import unnamed.ContactCountObserver;
import unnamed.OutgoingCallReceiver;
import unnamed.OutgoingNotifModeReceiver;
import unnamed.PendingContactQueue;
import unnamed.ServiceStartupTask;
import unnamed.SpeakerQueryReceiver;

/**
 * A started, never bound service. Its receivers and listeners are static so other classes reach
 * them through the getters. They live until onDestroy clears them.
 */
public class BackendMainService extends Service{
	private static OutgoingCallReceiver outgoingCallReceiver = null;
	private static SpeakerQueryReceiver speakerQueryReceiver = null;
	private static BluetoothReceiver bluetoothReceiver = null;
	private static CallStateListener callStateListener = null;
	private static SpeakerphoneDetector detector = null;

	private static ContactCountObserver contentObserver = null;
	private static OutgoingNotifModeReceiver outgoingNotifier = null;

	
	private static Handler backendHandler = null;
	private static Looper backendLooper = null;
	
	public static OutgoingCallReceiver getOutgoingCallReceiver() {
		return outgoingCallReceiver;
	}

	public static SpeakerQueryReceiver getSpeakerQueryReceiver() {
		return speakerQueryReceiver;
	}

	
	public static CallStateListener getCallStateListener() {
		return callStateListener;
	}
	
	public static ContactCountObserver getContentObserver() {
		return contentObserver;
	}
	
	public static OutgoingNotifModeReceiver getOutgoingNotifier() {
		return outgoingNotifier;
	}
	
	private static Context serviceContext = null;
	
	public static Context getServiceContext() {
		return serviceContext;
	}
	
	public volatile boolean running = false;

	@Override
	public void onCreate() {
		/* This line is necessary to maintain normal Service behaviour,
		 * always invoke the super class method to avoid errors */
		super.onCreate(); 

		// The looper and handler are static and are not cleared in onDestroy, so a recreated
		// service reuses the same backend thread instead of starting a new one.
		if (backendLooper == null) {
			HandlerThread thread = new HandlerThread("TelnoNoBackendThread", Process.THREAD_PRIORITY_DEFAULT);
			thread.start();
			backendLooper = thread.getLooper();
		}

		if (backendHandler == null) {
			backendHandler = new Handler(backendLooper);
		}
	}

	@Override
	public IBinder onBind(Intent workIntent) {
		return null; /* Our service is never going to be bound, so always return null! */
	}

	@Override
	public int onStartCommand(Intent workIntent, int flags, int startId) {

		// Set before the receivers are built and the startup task is posted, so code reading
		// getServiceContext finds this instance.
		BackendMainService.serviceContext = this;

		/* The extras tell where the start request came from */
		boolean isFromMainApp = (workIntent != null) ? workIntent.getBooleanExtra("from_main_app", false) : false;
		boolean isFromBootService = (workIntent != null) ? workIntent.getBooleanExtra("from_boot_service", false) : false;	
		

		/*
		 * Initialize receivers
		 */

		if (outgoingCallReceiver == null) {
			outgoingCallReceiver = new OutgoingCallReceiver();
		}


		// Each receiver is created only when missing, so repeated start commands reuse the same
		// instances until onDestroy nulls them.
		if (speakerQueryReceiver == null) {
			speakerQueryReceiver = new SpeakerQueryReceiver();
		}


		if (bluetoothReceiver == null) {
			bluetoothReceiver = new BluetoothReceiver(this, isFromBootService);
		}


		if (callStateListener == null) {
			callStateListener = new CallStateListener();
		}
		
		if (detector == null) {
			detector = new SpeakerphoneDetector();
		}

		if (contentObserver == null) {
			contentObserver = new ContactCountObserver();
		}

		if (outgoingNotifier == null) {
			outgoingNotifier = new OutgoingNotifModeReceiver();
		}
		
		/*
		 * Start listening for BT connections/disconnections
		 */

		this.registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
		// All three filters register the one receiver object. A single unregisterReceiver call in
		// onDestroy removes every one of these registrations.
		this.registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
		this.registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

		/* 
		 * Execute ServiceStartupTask on the backend thread 
		 */

		running = true;
		// running is volatile because it is written on the main thread while the posted task,
		// which holds this service, runs on the backend thread.
		backendHandler.post(new ServiceStartupTask(this, isFromMainApp));


		/* START_STICKY is used for services that are explicitly started and stopped as needed.
		 * 
		 * Meaning: the OS will try to recreate your service if it is killed for some reason.
		 */
		return START_STICKY;
	}

	@Override
	public void onDestroy(){

		// Cleared first, so work that checks running sees the service as stopped before teardown
		// begins.
		running = false;

		// unregisterSafely swallows the error for receivers this class never registered, so these
		// calls are harmless either way.
		unregisterSafely(outgoingCallReceiver);
		unregisterSafely(speakerQueryReceiver);
		unregisterSafely(bluetoothReceiver);
		unregisterSafely(detector);
		unregisterSafely(outgoingNotifier);

		callStateListener.stopListening(this);	
		this.getContentResolver().unregisterContentObserver(contentObserver);	
		PendingContactQueue.stop();

		// Nulling the statics makes the next onStartCommand create fresh instances, while the
		// backend thread survives.
		serviceContext = null;

		/* Null out all simple receiver members here */
		outgoingCallReceiver = null;
		speakerQueryReceiver = null;
		bluetoothReceiver = null;
		detector = null;
		outgoingNotifier = null;

		/* Null out all complicated listeners here */
		callStateListener = null;
		contentObserver = null;

		super.onDestroy();
	}

	/* Unregisters the receiver if it exists, ignoring receivers that were never registered */
	private void unregisterSafely(BroadcastReceiver receiver) {
		if (receiver != null) {
			try {
				// Throws IllegalArgumentException when the receiver is not registered with this
				// context.
				this.unregisterReceiver(receiver);
			} catch (IllegalArgumentException e) {}
		}
	}

	
	public static Handler getBackendHandler() {
		return backendHandler;
	}
	
	public static Context getActiveContext() {
		return serviceContext;
	}
}
