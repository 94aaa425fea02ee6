/*
 * Share tab button: it highlights SHARE in the scrollbar first, then reports the choice to the
 * fragment's TabSelectionListener.
 */
package unnamed;

import android.view.View;

import com.telnono.frontend.gui.fragments.ScrollbarFragment;

public class ShareTabClickListener implements View.OnClickListener {
    final ScrollbarFragment fragment;

    public ShareTabClickListener(ScrollbarFragment scrollbarFragment) {
        this.fragment = scrollbarFragment;
    }

    @Override
    public void onClick(View v) {
        fragment.selectTab(Tab.SHARE);
        fragment.listener.onTabSelected(Tab.SHARE);
    }
}
