/*
 * Dialog button listener that closes the dialog and sets the fragment's selected option back to
 * -1, which MuteDurationClickListener treats as nothing chosen.
 */
package unnamed;

import android.content.DialogInterface;

import com.telnono.frontend.gui.fragments.ScrollbarFragment;

public class DialogDismissClickListener implements DialogInterface.OnClickListener {
    final ScrollbarFragment fragment;

    public DialogDismissClickListener(ScrollbarFragment scrollbarFragment) {
        this.fragment = scrollbarFragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        ScrollbarFragment.setSelectedOption(fragment, -1);
    }
}
