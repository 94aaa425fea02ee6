/*
 * Uploads the device contacts to a cloud function in batches of up to 50 on a background thread,
 * then reports the outcome on the main thread. After each batch is sent, the worker spins until
 * ContactsUploadCallback sets uploadStatus. It then stops on failure or after the final batch;
 * otherwise it updates syncProgress and resets the status for the next batch. The finished and
 * message fields are written by the callback and read by reportResult.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;

import com.parse.ParseCloud;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

class ContactsUploadTask extends AsyncTask<Void, Void, Void> {
	private final EventReporter callback;
	boolean finished = false;
	String message = null;

	ContactsUploadTask(EventReporter callback) {
		this.callback = callback;
	}

	@Override
	protected Void doInBackground(Void... args) {
		return uploadContacts(args);
	}

	@Override
	protected void onPostExecute(Void result) {
		reportResult(result);
	}

	protected Void uploadContacts(Void... args) {
		Context ctx = ParseAccountManager.appContext;
		HashMap<String, Object> params = new HashMap<String, Object>();
		HashMap<String, String> contacts = ParseAccountManager.collectContacts(ctx, true);
		final int contactCount = contacts.size();

		ParseAccountManager.registeredUsers = new HashMap<String, HashMap<String, String>>();
		ParseAccountManager.unregisteredNumbers = new HashMap<String, String>();

		// With no known contact numbers, an empty result is processed as final and success is
		// reported without any network call.
		if (ParseAccountManager.contactIdToNumber.size() == 0) {
			ParseAccountManager.processSyncResults(null, true);
			finished = true;
			return null;
		}
		final Object lock = new Object();
		ParseAccountManager.uploadStatus = 0;
		Set<Map.Entry<String, String>> entries = contacts.entrySet();
		Iterator<Map.Entry<String, String>> iter = entries.iterator();
		int currentCounter = 0;
		// For example, 120 contacts go out as batches of 50, 50 and 20, with currentcounter 50,
		// 100 and 120.
		while (iter.hasNext()) {
			HashMap<String, String> batch = new HashMap<String, String>();
			final int maxPerConnection = 50;
			int currentDiff = 0;

			while (currentDiff < maxPerConnection && iter.hasNext()) {
				Map.Entry<String, String> entry = iter.next();
				batch.put(entry.getKey(), entry.getValue());
				currentCounter++;
				currentDiff++;
			}

			// The params map is reused, so each put replaces the previous batch's value.
			params.put("usercontacts", batch);
			params.put("totalphonenumbers", currentDiff);
			params.put("currentcounter", currentCounter);
			params.put("nonce", CloudUtils.getNonce(ctx));

			ParseCloud.callFunctionInBackground("checkcontacts", params, new ContactsUploadCallback(this, contactCount, lock));

			// The thread yields in a loop until the callback writes a nonzero status.
			while (ParseAccountManager.uploadStatus == 0) {
				Thread.yield();
			}

			synchronized (lock) {
				if (ParseAccountManager.uploadStatus == 2) {
					return null;
				}
				if (finished) {
					this.message = null;
					return null;
				}
				// For example, after the second of three batches the progress is 100 / 120, about
				// 0.83.
				ParseAccountManager.syncProgress = (double) currentCounter / (double) ParseAccountManager.contactIdToNumber.size();
				ParseAccountManager.uploadStatus = 0;
			}
		}
		return null;
	}

	protected void reportResult(Void result) {
		callback.reportEvent(ParseAccountManager.appContext, finished, "AsyncTask_Parse_CloudCode", message);
	}
}
