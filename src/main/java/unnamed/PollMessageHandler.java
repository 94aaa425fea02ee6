/*
 * Handler that drives a Poller from message codes: code 1 switches a running poller off, and code
 * 2 finishes it and then tells its listener. Other codes go to the base Handler.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

class PollMessageHandler extends Handler {

    final Poller poller;

    PollMessageHandler(Poller poller) {
        // The no-argument Handler constructor binds to the creating thread's Looper, so the
        // handler must be created on a thread that has one.
        super();
        this.poller = poller;
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case 1: {
                if (poller.running) {
                    poller.setRunning(false);
                }
                break;
            }
            case 2: {
                poller.finish();
                poller.listener.onFinished();
                break;
            }
            default: super.handleMessage(message);
        }
    }

}
