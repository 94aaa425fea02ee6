/*
 * Clears notification id 1, the error notification whose tap SpeakerNotifier.showNetworkError
 * routes here.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class QueryReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent broadcastIntent) {
		SpeakerNotifier.clearMainNotification(context);
	}
}
