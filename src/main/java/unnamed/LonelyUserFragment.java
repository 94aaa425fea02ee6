/*
 * Placeholder screen shown to a user with no friends on the app; it invites them to share. On
 * attach, the host activity must implement TabSelectionListener; any other host fails at once. The
 * view shows an HTML-styled description, and its whole container is clickable, passing SHARE to
 * that listener through LonelyUserClickListener.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnono.R;

public class LonelyUserFragment extends Fragment {

    /**
     * Set in onAttach. The click listener uses it, so clicks are only valid while the fragment is
     * attached.
     */
    TabSelectionListener listener;
    LinearLayout shareContainer;
    TextView descriptionText;
    /**
     * HTML markup rendered through Html.fromHtml, so the phrase "Share TelnoNo" shows bold,
     * larger and colored.
     */
    private final String shareMessage = "Don't worry, <font color=\"#0083CD\"><b><big>Share TelnoNo</big></b></font> with your friends and we'll take care of the rest";

    public LonelyUserFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.telnono_lonley_user_fragment, container, false);
        bindShareContainer(v);
        bindDescription(v);
        return v;
    }

    private void bindDescription(View v) {
        descriptionText = (TextView)v.findViewById(R.id.lonley_user_share_telnono_desc);
        descriptionText.setText(Html.fromHtml(shareMessage));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast failure is rethrown as a new ClassCastException whose message names the
        // activity, so a host missing the interface shows up clearly.
        try {
            listener = (TabSelectionListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement TabSelectionListener");
        }
    }

    private void bindShareContainer(View v) {
        shareContainer = (LinearLayout)v.findViewById(R.id.lonleyUserContainer);
        shareContainer.setOnClickListener(new LonelyUserClickListener(this));
    }
}
