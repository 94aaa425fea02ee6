/*
 * Runnable that hands paired user-id and row-id lists to ContactsManager.addContacts so that
 * refreshContacts can run the batch on its own thread, with cloud check, persist and queue-on-fail
 * turned on and no notification text.
 */
package unnamed;

import android.content.Context;

import java.util.List;

class ContactUploader implements Runnable {

    private final Context context;
    private final List userIds;
    private final List rowIds;

    ContactUploader(Context context, List userIds, List rowIds) {
        this.context = context;
        this.userIds = userIds;
        this.rowIds = rowIds;
    }

    @Override
    public void run() {
        ContactsManager.addContacts(context, userIds, rowIds, true, true, true, null, null);
    }

}
