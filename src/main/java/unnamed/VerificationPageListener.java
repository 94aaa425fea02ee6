/*
 * Keeps the walkthrough's button text and progress in step with the pager. Only a settled page
 * selection triggers a refresh; scroll and scroll-state events are ignored.
 */
package unnamed;

import android.support.v4.view.ViewPager;

import com.telnono.frontend.gui.registration.VerificationCompleteActivity;

/** A page change refreshes the walkthrough's button text and progress. */
public class VerificationPageListener implements ViewPager.OnPageChangeListener {
    private final VerificationCompleteActivity activity;

    public VerificationPageListener(VerificationCompleteActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageSelected(int position) {
        // A page change reached by a swipe or by a button click both land here, so the button
        // label and progress always follow the page actually shown.
        activity.refreshProgressUi();
    }

    @Override
    public void onPageScrolled(int position, float offset, int offsetPixels) {}

    @Override
    public void onPageScrollStateChanged(int state) {}
}
