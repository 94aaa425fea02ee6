/*
 * Walkthrough page that waits briefly after startCountdown, then shows a custom toast at the
 * bottom explaining sound, and keeps re-showing it for about five seconds. The activity field is
 * kept in step with attach and detach, so the delayed timer can tell whether it still has a
 * context.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.telnono.R;

public class SoundInfoFragment extends Fragment {

    private CountDownTimer countDownTimer = null;
    private final long tickInterval = 500;
    /**
     * Set in onAttach(Activity) and cleared in onDetach(). When it is null, the timer falls back to getActivity().
     */
    Activity activity =null;


    public SoundInfoFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.telnono_walkthrough_bob_calls_lynda, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (activity == null)
            activity = getActivity();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    public void startCountdown() {
         // millisInFuture and the tick interval are both 500, so onFinish runs about half a second
         // after start.
         countDownTimer = new SoundInfoDelayTimer(this, tickInterval, tickInterval);
        countDownTimer.start();
    }

    void showSoundInfoToast(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with a null root because the toast owns the view, so no parent layout params
        // apply.
        final View layout = inflater.inflate(R.layout.telnono_custom_toast, null);
        Toast toast = new Toast(context);

        TextView textViewTop = (TextView)layout.findViewById(R.id.messageToastTop);
        TextView textViewBottom = (TextView)layout.findViewById(R.id.messageToastBottom);

        textViewTop.setVisibility(View.GONE);
        textViewBottom.setText(context.getString(R.string.walkthrough_sound_info));
        // The toast sits at the bottom, raised 170 pixels.
        toast.setGravity(Gravity.BOTTOM, 0, 170);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
        // Calls show about once a second for 5000 ms and once more at the end, so the message
        // stays up longer than LENGTH_LONG alone.
        new ToastRepeatTimer(this, 5000L, 1000, toast).start();
    }
}
