/*
 * Clicking the share prompt asks the host activity to switch to the SHARE tab.
 */
package unnamed;

import android.view.View;

class LonelyUserClickListener implements View.OnClickListener {
    final LonelyUserFragment owner;

    LonelyUserClickListener(LonelyUserFragment lonelyUserFragment) {
        this.owner = lonelyUserFragment;
    }

    @Override
    public void onClick(View view) {
        owner.listener.onTabSelected(Tab.SHARE);
    }
}
