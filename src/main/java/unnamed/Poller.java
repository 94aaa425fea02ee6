package unnamed;

import android.os.Handler;

/**
 * A polling loop's state, driven through PollMessageHandler: message 1 stops it, message 2
 * finishes it and tells its listener.
 */
public class Poller {
    public interface Listener {
        void onFinished();
    }

    volatile boolean running = true;
    final Listener listener;
    final Handler handler;

    public Poller(Listener listener) {
        this.listener = listener;
        this.handler = new PollMessageHandler(this);
    }

    public boolean isRunning() {
        return running;
    }

    void setRunning(boolean running) {
        this.running = running;
    }

    void finish() {
        running = false;
    }

    public void requestStop() {
        handler.sendEmptyMessage(1);
    }

    public void requestFinish() {
        handler.sendEmptyMessage(2);
    }
}
