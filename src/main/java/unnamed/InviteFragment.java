/*
 * Shows the device contacts as a list, with a general share row as header, plus a search box that
 * filters the list. Setup runs in lifecycle order: onCreate reads the header title, onCreateView
 * inflates the layout and wires the search widgets to their listeners, and onActivityCreated loads
 * the contacts and registers the row click handler. Tapping the header opens a plain-text share
 * chooser. Tapping a contact opens an SMS to that contact, with a personalised invite message. The
 * search widgets are package-visible fields that ClearSearchClickListener and
 * InviteSearchTextWatcher change directly.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;

import com.telnono.R;

import java.util.HashSet;
import java.util.TreeMap;

public class InviteFragment extends ListFragment implements AdapterView.OnItemClickListener {

    private String shareTitle = "";
    EditText searchField = null;
    ImageView searchIcon = null;
    ImageView clearIcon = null;
    /**
     * Static so InviteSearchTextWatcher can filter it. reloadContacts replaces it on each call, so
     * only the latest adapter can be reached.
     */
    static ContactsAdapter adapter = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once here and later used as the list header text in reloadContacts.
        shareTitle = getString(R.string.share_telnono_button);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
        reloadContacts(getActivity());
        getListView().setOnItemClickListener(this);
    }

    /**
     * Builds a fresh adapter from ContactsManager's index and replaces the static adapter, so the
     * search filter always acts on the list shown last. setHeader uses shareTitle, so onCreate
     * must have run before this.
     */
    public void reloadContacts(Context context){
       TreeMap index = ContactsManager.getIndex(context,true);
	   adapter = new ContactsAdapter(context,index, false);
	   // The header gets shareTitle and an empty set; onItemClick relies on it sitting at position
	   // 0.
	   adapter.setHeader(shareTitle, new HashSet<String>());
       this.setListAdapter(adapter);
       adapter.notifyDataSetChanged();
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.telnono_share_fragment, container, false);
        bindViews(v);
        return v;
    }

    /**
     * Must run before the user can type, because the clear listener and the text watcher both read
     * searchIcon and clearIcon from this fragment.
     */
    public void bindViews(View view) {

        searchField = (EditText)view.findViewById(R.id.searchInvite);
        searchField.addTextChangedListener(new InviteSearchTextWatcher(this));
        searchIcon = (ImageView)view.findViewById(R.id.searchInviteIcon);
        clearIcon = (ImageView)view.findViewById(R.id.searchInviteClear);
        clearIcon.setOnClickListener(new ClearSearchClickListener(this));
        searchField.clearFocus();
        // The touch listener makes the field focusable again after resetView turned that off.
        searchField.setOnTouchListener(new SearchTouchListener(this));
    }

    /**
     * Puts the search box back to its idle state. It does nothing if the views have not been bound
     * yet. It removes focusability too, so the field stays out of focus until SearchTouchListener
     * restores it on a touch.
     */
    public void resetView() {
        if (searchField != null) {
            // setText is skipped when the field is already empty, so the text watcher and its
            // filter call do not run when nothing changed.
            if (searchField.getText().toString().length() > 0)
                searchField.setText("");
            searchField.clearFocus();
            searchField.setFocusable(false);
            searchField.setFocusableInTouchMode(false);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        // Position 0 with id 0 is taken to be the header row, so the general share chooser opens
        // instead of an SMS.
        if (position == 0 && id == 0) {
            Analytics.trackEvent("MAIN_SHARE_FRAGMENT_SHARE_TELNONO_BUTTON_CLICK");
            Intent generalSharingIntent = new Intent(android.content.Intent.ACTION_SEND);
            generalSharingIntent.setType("text/plain");
            generalSharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.share_telnono_general_message));
            generalSharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.share_telnono_general_title));
            startActivity(Intent.createChooser(generalSharingIntent, getString(R.string.share_using)));
            return;
        }

        Analytics.trackEvent("MAIN_SHARE_FRAGMENT_INVITE_CONTACT_BUTTON_CLICK");
        String message = getString(R.string.share_telnono_sms_to_friend);
        String title = ((ContactsAdapter)adapterView.getAdapter()).getContactName(position);
        String number = ((ContactsAdapter)adapterView.getAdapter()).getPhoneNumber(position,0);
        // Each "%%%" in the message template is replaced by the contact's name taken from the
        // adapter at the tapped position.
        message = message.replace("%%%", title);
        // The number is appended to "sms:" as it is, and the body goes in the "sms_body" extra
        // read by messaging apps.
        Intent sendMessage = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + number));
        sendMessage.putExtra("sms_body", message);
        startActivity(sendMessage);

    }

}
