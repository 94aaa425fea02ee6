/*
 * Walkthrough page that only inflates its fixed layout. newInstance attaches an empty arguments
 * Bundle, and the view is inflated with attachToRoot false so the container can add it when it
 * displays the page.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telnono.R;

public class WalkthroughBobActivatesFragment extends Fragment {

    public static final WalkthroughBobActivatesFragment newInstance() {
        WalkthroughBobActivatesFragment fragment = new WalkthroughBobActivatesFragment();
        Bundle args = new Bundle(1);
        fragment.setArguments(args);
        return fragment;
    }

    public WalkthroughBobActivatesFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.telnono_walkthrough_bob_activates_speakerphone, container, false);
    }

}
