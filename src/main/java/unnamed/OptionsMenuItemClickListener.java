/*
 * Handles the options popup through the scrollbar fragment that the owning
 * OptionsMenuClickListener holds. Help opens VerificationCompleteActivity, Legal and About open
 * URLs from string resources with ACTION_VIEW, and Mute passes control to the fragment's
 * notification handling. Each handled choice records its own analytics event first.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.widget.PopupMenu;

import com.telnono.R;
import com.telnono.frontend.gui.registration.VerificationCompleteActivity;

class OptionsMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
    final OptionsMenuClickListener owner;

    OptionsMenuItemClickListener(OptionsMenuClickListener optionsMenuClickListener) {
        this.owner = optionsMenuClickListener;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch(item.getItemId()) {
            case (R.id.help):
                Analytics.trackEvent("MAIN_SCROLLBAR_CLICKED_HELP");
                Intent verificationCompleteIntent = new Intent(owner.fragment.getActivity(), VerificationCompleteActivity.class);
                // doSetup set to false asks that activity for its help-only mode instead of the
                // setup flow.
                verificationCompleteIntent.putExtra("doSetup", false);
                owner.fragment.startActivity(verificationCompleteIntent);
                break;
            case (R.id.legal):
                Analytics.trackEvent("MAIN_SCROLLBAR_CLICKED_LEGAL");
                Uri legalPage = Uri.parse(owner.fragment.getString(R.string.legal_url));
                Intent legalIntent = new Intent(Intent.ACTION_VIEW, legalPage);
                owner.fragment.startActivity(legalIntent);
                break;
            case (R.id.about):
                Analytics.trackEvent("MAIN_SCROLLBAR_CLICKED_ABOUT");
                Uri aboutPage = Uri.parse(owner.fragment.getString(R.string.about_url));
                Intent aboutIntent = new Intent(Intent.ACTION_VIEW, aboutPage);
                owner.fragment.startActivity(aboutIntent);
                break;
            case (R.id.mute):
                Analytics.trackEvent("MAIN_SCROLLBAR_CLICKED_MUTE");
                owner.fragment.onNotificationsButtonClick();
                break;
        }
        // True is returned for every item, including ids that match no case, so the popup treats
        // each click as consumed.
        return true;
    }
}
