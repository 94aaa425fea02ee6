/*
 * Single-method contract taking a context, a boolean flag, stream and event names, and extra
 * strings.
 */
package unnamed;

import android.content.Context;

public interface EventReporter {

    void reportEvent(Context context, boolean togglePush, String stream, String event, String... args);

}
