package unnamed;

import android.content.Context;

import java.util.List;

class ContactUploader implements Runnable {

    private final Context context;
    private final List userKeys;
    private final List phoneNumbers;

    ContactUploader(Context context, List userKeys, List phoneNumbers) {
        this.context = context;
        this.userKeys = userKeys;
        this.phoneNumbers = phoneNumbers;
    }

    @Override
    public void run() {
        // Adds each pair with the cloud check, saving after each one and queueing failures, with
        // no alert or queue ref.
        ContactsManager.addContacts(context, userKeys, phoneNumbers, true, true, true, null, null);
    }

}
