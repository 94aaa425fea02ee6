/*
 * Dialog button listener whose click does nothing except dismiss the dialog it belongs to.
 */
package unnamed;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {
    final SignedInFragment owner;

    DismissClickListener(SignedInFragment signedInFragment) {
        this.owner = signedInFragment;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }
}
