/*
 * Home tab button: it highlights HOME in the scrollbar first, then reports the choice to the
 * fragment's TabSelectionListener.
 */
package unnamed;

import android.view.View;

import com.telnono.frontend.gui.fragments.ScrollbarFragment;

public class HomeTabClickListener implements View.OnClickListener {
    final ScrollbarFragment fragment;

    public HomeTabClickListener(ScrollbarFragment scrollbarFragment) {
        this.fragment = scrollbarFragment;
    }

    @Override
    public void onClick(View v) {
        fragment.selectTab(Tab.HOME);
        fragment.listener.onTabSelected(Tab.HOME);
    }
}
