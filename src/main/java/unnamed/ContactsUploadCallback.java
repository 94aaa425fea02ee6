/*
 * Receives the reply to one contact-batch cloud call and signals the waiting ContactsUploadTask
 * through ParseAccountManager.uploadStatus: 1 means the batch was processed and 2 means it failed.
 * The status is written under the lock the task shares.
 */
package unnamed;

import com.parse.FunctionCallback;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.HashMap;

class ContactsUploadCallback implements FunctionCallback<Object> {
	private final int expectedContact;
	private final Object lock;
	final ContactsUploadTask task;

	ContactsUploadCallback(ContactsUploadTask task, int contactCount, Object lock) {
		this.task = task;
		this.expectedContact = contactCount;
		this.lock = lock;
	}

	@Override
	public void done(Object returnObj, ParseException e) {
		handleResult((ArrayList<HashMap<String, String>>) returnObj, e);
	}

	public void handleResult(ArrayList<HashMap<String, String>> list, ParseException e) {
		ParseAccountManager.lastError = e;
		boolean failed = false;

		// An exception, a null reply or an empty reply all count as failure. The stored error key
		// becomes the task's report message.
		if (e != null || list == null || list.size() == 0) {
			failed = true;
			task.finished = false;
			task.message = ParseAccountManager.getLastErrorKey(ParseAccountManager.appContext, false, null);
		} else {
			HashMap<String, String> lastItem = list.get(list.size() - 1);
			String contactNumber = lastItem.get("contact");
			boolean isLast = false;
			// The last entry's "contact" value is a running counter. Equal to the total means this
			// was the final batch; for example, with 120 contacts the third batch reports 120.
			if (Integer.parseInt(contactNumber) == expectedContact) {
				isLast = true;
			}
			if (e == null) {
				ParseAccountManager.processSyncResults(list, isLast);
				if (isLast) {
					task.finished = true;
				}
			}
		}

		synchronized (lock) {
			ParseAccountManager.uploadStatus = failed ? 2 : 1;
		}
	}
}
