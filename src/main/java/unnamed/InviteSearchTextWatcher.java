/*
 * Keeps the invite search box and the contact list in step. Each change to the text re-filters the
 * shared InviteFragment adapter with the whole current text. When the text ends up empty, the
 * search icon comes back and the clear icon hides; otherwise the clear icon shows.
 */
package unnamed;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

class InviteSearchTextWatcher implements TextWatcher {
    final InviteFragment owner;

    InviteSearchTextWatcher(InviteFragment inviteFragment) {
        this.owner = inviteFragment;
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
        if (owner.searchIcon.getVisibility() == View.VISIBLE)
            owner.searchIcon.setVisibility(View.GONE);
        // InviteFragment.adapter must already have been set by reloadContacts before any text
        // changes.
        InviteFragment.adapter.getFilter().filter(owner.searchField.getText().toString());
    }

    @Override
    public void beforeTextChanged(CharSequence text, int start, int count, int after) {}

    @Override
    public void afterTextChanged(Editable editable) {
        // matches("") is true only for the empty string; in that case the field looks as it did
        // before typing.
        if (owner.searchField.getText().toString().matches("")) {
            owner.searchIcon.setVisibility(View.VISIBLE);
            owner.clearIcon.setVisibility(View.INVISIBLE);
        } else
            owner.clearIcon.setVisibility(View.VISIBLE);
    }
}
