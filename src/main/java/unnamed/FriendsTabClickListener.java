/*
 * Friends tab button: it highlights FRIENDS in the scrollbar first, then reports the choice to the
 * fragment's TabSelectionListener.
 */
package unnamed;

import android.view.View;

import com.telnono.frontend.gui.fragments.ScrollbarFragment;

public class FriendsTabClickListener implements View.OnClickListener {
    final ScrollbarFragment fragment;

    public FriendsTabClickListener(ScrollbarFragment scrollbarFragment) {
        this.fragment = scrollbarFragment;
    }

    @Override
    public void onClick(View v) {
        fragment.selectTab(Tab.FRIENDS);
        fragment.listener.onTabSelected(Tab.FRIENDS);
    }
}
