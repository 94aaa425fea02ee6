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
    public void onPageSelected(int i) {
        // The entry at index i is cast to Tab, so every entry in timerPeriods must be a Tab.
        Tab tab = (Tab) ScrollbarFragment.timerPeriods.get(i);
        activity.scrollbarFragment.selectTab(tab);
        TelnoNoActivity.trackFragmentEntered(activity, tab);
        TelnoNoActivity.setCurrentTab(activity, i);
        TelnoNoActivity.setReloadOnResume(activity, true);
        TelnoNoActivity.setReloadShareOnResume(activity, false);
    }

    @Override
    public void onPageScrollStateChanged(int i) {
        // Refreshes once, when i is 0 and both flags are true, then clears both so it does not
        // repeat.
        if (i == 0 && TelnoNoActivity.isReloadOnResume(activity) && TelnoNoActivity.isReloadShareOnResume(activity)) {
            TelnoNoActivity.refreshFragmentsOf(activity);
            TelnoNoActivity.setReloadOnResume(activity, false);
            TelnoNoActivity.setReloadShareOnResume(activity, false);
        }
    }

    @Override
    public void onPageScrolled(int i, float v, int i2) {
        // Set on every call; onPageSelected clears it again.
        TelnoNoActivity.setReloadShareOnResume(activity, true);
    }
}
