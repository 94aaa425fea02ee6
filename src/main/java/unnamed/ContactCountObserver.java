/*
 * Reacts to contact changes by comparing the current contact count with the last stored one. A
 * lower count calls ContactsManager.removeDeletedContacts, an equal count calls
 * handleContactsChange, and a higher count calls refreshContacts. The count is kept in a static
 * field and in preferences, and it is rewritten after every change, so each comparison is against
 * the previous event.
 */
package unnamed;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;

import com.telnono.backend.services.BackendMainService;

public class ContactCountObserver extends ContentObserver {
	private static int contactCount = 0;
	
	public ContactCountObserver() {
		// With no Handler, onChange runs on the thread that delivers the change.
		super(null);
		Context ctx = BackendMainService.getActiveContext();
		int currentCount = ContactsManager.getContactCount(ctx);
		PrefsStore.put(ctx, "user_number_of_contacts", currentCount);
		contactCount = currentCount;
	}

	@Override
	public void onChange(boolean selfChange) {
		this.onChange(selfChange, null);
	}

	@Override
	public void onChange(boolean selfChange, Uri uri){
		Context ctx = BackendMainService.getActiveContext();
		if(ctx == null)
			return;  // Nothing can be done without a context.
		
		int currentCount = ContactsManager.getContactCount(ctx);
		
		// The preference wins over the static field, so a count saved earlier is still used if the
		// field was reset.
		contactCount = PrefsStore.get(ctx, "user_number_of_contacts", contactCount);
		if(currentCount < contactCount)
			ContactsManager.removeDeletedContacts(ctx, uri);
		else if(currentCount == contactCount)
			ContactsManager.handleContactsChange(ctx, uri);
		else
			ContactsManager.refreshContacts(ctx, uri);
		
		PrefsStore.put(ctx, "user_number_of_contacts", currentCount);
		contactCount = currentCount;
	}

	@Override
	public boolean deliverSelfNotifications(){
	    return false;
	}
}
