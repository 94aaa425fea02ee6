/*
 * Walkthrough page that only inflates its fixed layout. newInstance attaches an empty arguments
 * Bundle, and the view is inflated with attachToRoot false so the container adds it.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telnono.R;

public class MeetBobFragment extends Fragment {

    public static final MeetBobFragment newInstance() {
        MeetBobFragment fragment = new MeetBobFragment();
        Bundle args = new Bundle(1);
        fragment.setArguments(args);
        return fragment;
    }

    public MeetBobFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.telnono_walkthrough_meet_bob, container, false);
    }

}
