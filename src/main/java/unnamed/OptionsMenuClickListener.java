/*
 * Opens the scrollbar's options popup anchored on the tapped view. It sets the label of the
 * notifications item from the current speaker mode, and hands item clicks to
 * OptionsMenuItemClickListener.
 */
package unnamed;

import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.telnono.R;
import com.telnono.frontend.gui.fragments.ScrollbarFragment;

public class OptionsMenuClickListener implements View.OnClickListener {
    final ScrollbarFragment fragment;

    public OptionsMenuClickListener(ScrollbarFragment scrollbarFragment) {
        this.fragment = scrollbarFragment;
    }

    @Override
    public void onClick(final View view) {
        final PopupMenu popup = new PopupMenu(fragment.getActivity(), view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.main, popup.getMenu());
        // The notifications entry is taken to be the fourth item, index 3, in the main menu
        // resource; the menu needs at least four items.
        MenuItem notifications = popup.getMenu().getItem(3);

        // When speaker mode is on the item offers to mute, and when it is off the item offers to
        // unmute.
        if (ParseAccountManager.getSpeakerMode(fragment.getActivity()))
            notifications.setTitle(fragment.getString(R.string.mute));
        else
            notifications.setTitle(fragment.getString(R.string.unmute));
        popup.setOnMenuItemClickListener(new OptionsMenuItemClickListener(this));
        popup.show();
    }
}
