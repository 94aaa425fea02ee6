package unnamed;

import android.support.v4.view.ViewPager;

import com.telnono.frontend.gui.fragments.ScrollbarFragment;

import com.telnono.frontend.gui.main.TelnoNoActivity;

/**
 * Keeps the scrollbar, current tab and reload flags in step with pager events.
 */
public class ScrollbarPageListener implements ViewPager.OnPageChangeListener {
    final TelnoNoActivity activity;

    public ScrollbarPageListener(TelnoNoActivity telnoNoActivity) {
        this.activity = telnoNoActivity;
    }

    @Override
    public void onPageSelected(int position) {
        // The entry at the position is cast to Tab, so every entry in indexToTab must be a Tab.
        Tab tab = (Tab) ScrollbarFragment.indexToTab.get(position);
        activity.scrollbarFragment.selectTab(tab);
        TelnoNoActivity.trackFragmentEntered(activity, tab);
        TelnoNoActivity.setCurrentTab(activity, position);
        TelnoNoActivity.setReloadOnResume(activity, true);
        TelnoNoActivity.setReloadShareOnResume(activity, false);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Refreshes once, when state is 0 and both flags are true, then clears both so it does not
        // repeat.
        if (state == 0 && TelnoNoActivity.isReloadOnResume(activity) && TelnoNoActivity.isReloadShareOnResume(activity)) {
            TelnoNoActivity.refreshFragmentsOf(activity);
            TelnoNoActivity.setReloadOnResume(activity, false);
            TelnoNoActivity.setReloadShareOnResume(activity, false);
        }
    }

    @Override
    public void onPageScrolled(int position, float offset, int offsetPixels) {
        // Set on every call; onPageSelected clears it again.
        TelnoNoActivity.setReloadShareOnResume(activity, true);
    }
}
