/*
 * Share button on the speaker screen: it builds a plain-text share intent and sends it straight to
 * one messaging app's package if that app is installed, otherwise it opens a system chooser.
 */
package unnamed;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import com.telnono.R;

class ShareClickListener implements View.OnClickListener {
    final SpeakerFragment owner;

    ShareClickListener(SpeakerFragment speakerFragment) {
        this.owner = speakerFragment;
    }

    @Override
    public void onClick(View view) {
        Analytics.trackEvent("MAIN_SHARE_FRAGMENT_SHARE_TELNONO_BUTTON_CLICK");

        PackageManager pm = owner.getActivity().getPackageManager();
        Intent whatsappInviteIntent = new Intent(android.content.Intent.ACTION_SEND);
        whatsappInviteIntent.setType("text/plain");
        whatsappInviteIntent.putExtra(android.content.Intent.EXTRA_TEXT, owner.getString(R.string.share_telnono_general_message));
        whatsappInviteIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, owner.getString(R.string.share_telnono_general_title));
        try {
            // Throws if WhatsApp is not installed, falling back to the chooser
            pm.getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES);
            whatsappInviteIntent.setPackage("com.whatsapp");
            owner.startActivity(whatsappInviteIntent);
        } catch (PackageManager.NameNotFoundException e) {
            // setPackage never ran on this path, so the chooser lists every app able to handle
            // plain-text ACTION_SEND.
            owner.startActivity(Intent.createChooser(whatsappInviteIntent, owner.getString(R.string.share_using)));
        }
    }
}
