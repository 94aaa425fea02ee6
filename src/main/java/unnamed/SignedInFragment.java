/*
 * Lists the contacts from ContactsManager's index in a ContactsAdapter that shows numbers. A tap
 * opens a dialog that offers to call the contact.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import com.telnono.R;

/**
 * The friends page: the contacts who use the app. Tapping one asks whether to call them.
 */
public class SignedInFragment extends ListFragment {
    ContactsAdapter adapter = null;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        reloadContacts(getActivity());
    }

    public void reloadContacts(Context context) {
        // A new adapter replaces the old one each time, so reloading picks up a changed index.
        adapter = new ContactsAdapter(context, ContactsManager.getIndex(context, false), true);
        setListAdapter(adapter);
    }

    /** Back at the top of the list. */
    public void resetView() {
        // There is no list to move before the fragment's view exists.
        if (getView() != null) getListView().setSelection(0);
    }

    @Override
    public void onListItemClick(ListView list, View view, int position, long id) {
        Analytics.trackEvent("MAIN_FRIENDS_FRAGMENT_CALL_FRIEND");
        String name = adapter.getContactName(position);
        // The %%% in call_friend becomes the name, and the first number (smallest in string order)
        // is dialed with a leading "+".
        new AlertDialog.Builder(getActivity())
            .setMessage(getString(R.string.call_friend).replace("%%%", name))
            .setPositiveButton(R.string.call, new DialClickListener(this, "+" + adapter.getPhoneNumber(position, 0)))
            .setNegativeButton(R.string.cancel, new DismissClickListener(this))
            .show();
    }
}
