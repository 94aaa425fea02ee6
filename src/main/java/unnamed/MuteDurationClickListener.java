/*
 * Confirm button of the mute-duration dialog. It reads the option that SetOptionClickListener
 * stored and disables notifications for that length, then clears the option.
 */
package unnamed;

import android.content.DialogInterface;

import com.telnono.frontend.gui.fragments.ScrollbarFragment;

public class MuteDurationClickListener implements DialogInterface.OnClickListener {
    final ScrollbarFragment fragment;

    public MuteDurationClickListener(ScrollbarFragment scrollbarFragment) {
        this.fragment = scrollbarFragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // -1 means no option was picked, so the dialog is just dismissed and nothing changes.
        if (ScrollbarFragment.getSelectedOption(fragment) == -1)
            dialog.dismiss();
        else if (ScrollbarFragment.getSelectedOption(fragment) == 0) {
            ScrollbarFragment.disableNotificationsFor(fragment, false, ScrollbarFragment.getOneHourMillis());
            Analytics.trackEvent("MAIN_HOME_FRAGMENT_SET_DISABLE_NOTIFICATIONS_ONE_HOUR");
        }
        else if (ScrollbarFragment.getSelectedOption(fragment) == 1) {
            ScrollbarFragment.disableNotificationsFor(fragment, false, ScrollbarFragment.getEightHoursMillis());
            Analytics.trackEvent("MAIN_HOME_FRAGMENT_SET_DISABLE_NOTIFICATIONS_EIGHT_HOUR");
        }
        else if (ScrollbarFragment.getSelectedOption(fragment) == 2) {
            // Option 2 passes a duration of 0L rather than a time span.
            ScrollbarFragment.disableNotificationsFor(fragment, false, 0L);
            Analytics.trackEvent("MAIN_HOME_FRAGMENT_SET_DISABLE_NOTIFICATIONS_NEXT_RIDE");
        }
        // Runs on every branch, so the next dialog starts with no option picked, just as
        // DialogDismissClickListener leaves it.
        ScrollbarFragment.setSelectedOption(fragment, -1);
    }
}
