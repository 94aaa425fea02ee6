/*
 * Builds a centered custom toast that shows the message above a fixed bottom line. It then starts
 * a five-second ToastCountDownTimer that shows the toast again every second. The timer is stored
 * in SpeakerNotifier.toastTimer so that a newer event or cancelNotification can stop it.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.telnono.R;

class SpeakerToastTask implements Runnable{
	private final Context context;
	private final CharSequence message;
	private final Context appContext;
	
	SpeakerToastTask(Context context, CharSequence message, Context appContext){
		this.context = context;
		this.message = message;
		this.appContext = appContext;
	}
	
	@Override
	@SuppressLint("InflateParams")
	public void run(){
		
		// The layout is inflated with no parent because the view is handed to the toast, not added
		// to a layout.
		View toastLayout = LayoutInflater.from(context).inflate(R.layout.telnono_custom_toast, null);
		Toast toast = new Toast(context);
		TextView toastTopText = (TextView) toastLayout.findViewById(R.id.messageToastTop);
		TextView toastBottomText = (TextView) toastLayout.findViewById(R.id.messageToastBottom);
		toastTopText.setText(this.message);
		toastBottomText.setText(appContext.getString(R.string.on_speaker_toast_message_bottom));
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(toastLayout);
		toast.show();
		
		SpeakerNotifier.toastTimer = new ToastCountDownTimer(5000, 1000, toast).start();
	}
}
