package unnamed;

import android.os.CountDownTimer;
import android.widget.Toast;

/* Shows the toast again on every tick and at the end, keeping it visible for the whole countdown.
 */
class ToastCountDownTimer extends CountDownTimer{
	private final Toast toast;

	/**
	 * startTime is the total length in ms and interval the tick spacing: 5000 and 1000 give about
	 * five ticks plus a final show.
	 */
	ToastCountDownTimer(long startTime, long interval, Toast toast){
		super(startTime, interval);
		this.toast = toast;
	}

	@Override
	public void onTick(long millisUntilFinished) {
		toast.show();
	}

	@Override
	public void onFinish() {
		toast.show();
	}
}
