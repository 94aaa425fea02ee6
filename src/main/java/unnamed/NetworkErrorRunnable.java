package unnamed;

import android.content.Context;
import android.widget.Toast;

import com.telnono.R;

/** Tells the user on screen that the speaker notice could not be sent. */
public class NetworkErrorRunnable implements Runnable {
    private final Context context;

    public NetworkErrorRunnable(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        Toast.makeText(context, context.getString(R.string.on_speaker_notification_error_title), Toast.LENGTH_LONG).show();
    }
}
