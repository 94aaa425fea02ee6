/*
 * Resets the invite search box when the clear icon is tapped: it empties the text, shows the
 * search icon again and hides the clear icon.
 */
package unnamed;

import android.view.View;

class ClearSearchClickListener implements View.OnClickListener {
    final InviteFragment owner;

    ClearSearchClickListener(InviteFragment inviteFragment) {
        this.owner = inviteFragment;
    }

    @Override
    public void onClick(View view) {
        owner.searchField.setText("");
        owner.searchIcon.setVisibility(View.VISIBLE);
        owner.clearIcon.setVisibility(View.INVISIBLE);
    }
}
