/*
 * Single-choice listener for the mute-duration dialog: it stores the tapped row index as the
 * fragment's selected option, for MuteDurationClickListener to act on.
 */
package unnamed;

import android.content.DialogInterface;

import com.telnono.frontend.gui.fragments.ScrollbarFragment;

public class SetOptionClickListener implements DialogInterface.OnClickListener {
    final ScrollbarFragment fragment;

    public SetOptionClickListener(ScrollbarFragment scrollbarFragment) {
        this.fragment = scrollbarFragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is the position of the tapped row, so 0, 1 and 2 match the cases in
        // MuteDurationClickListener.
        ScrollbarFragment.setSelectedOption(fragment, which);
    }
}
