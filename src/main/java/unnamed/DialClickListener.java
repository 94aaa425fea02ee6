/*
 * Dialog button listener for calling a friend: it records an analytics event, then opens the phone
 * dialer with the stored number filled in.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Listener for Call Friend Dialog. If clicked starts dial action.
 */
class DialClickListener implements DialogInterface.OnClickListener {
    private final String phoneNumber;
    final SignedInFragment owner;

    DialClickListener(SignedInFragment signedInFragment, String phoneNumber) {
        this.owner = signedInFragment;
        this.phoneNumber = phoneNumber;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        Analytics.trackEvent("MAIN_FRIENDS_FRAGMENT_ACTUAL_CALL_FRIEND");
        // Spaces at either end are trimmed before building the tel: URI, so " 123 " becomes
        // "tel:123".
        String uri = "tel:" + phoneNumber.trim();
        // ACTION_DIAL only opens the dialer with the number filled in; the user still has to place
        // the call.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse(uri));
        owner.startActivity(intent);
    }
}
