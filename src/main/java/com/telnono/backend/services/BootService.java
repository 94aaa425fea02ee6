package com.telnono.backend.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.ParseAccountManager;

/* ----------------------------------------------------------------------------
 * BootService class
 * ---------------------------------------------------------------------------- 
 * This receiver responds to its broadcast by starting the backend service
 * (only if it is not running yet).
 */
public class BootService extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		boolean isServiceRunning = ParseAccountManager.isServiceRunning(context, BackendMainService.class);
		
		if (!isServiceRunning) {
			// The extra only matters if BluetoothReceiver does not exist yet, because it is passed
			// to that constructor alone.
			Intent startServiceIntent = new Intent(context, BackendMainService.class);
			startServiceIntent.putExtra("from_boot_service", true); /* Need a value to determine that we are starting the service from here */
			context.startService(startServiceIntent);
		}
	}

}
