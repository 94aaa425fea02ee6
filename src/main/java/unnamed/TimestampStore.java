/*
 * Keeps named timestamps in one static map and tells whether a name's recorded time plus a number
 * of seconds falls before a given time; recording a name again replaces its earlier time.
 */
package unnamed;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class TimestampStore {

    private static Map timestamps = new HashMap();

    public static void recordTimestamp(String name, Timestamp timestamp) {
        timestamps.put(name, timestamp);
    }

    public static boolean hasTimestamp(String name) {
        return timestamps.containsKey(name);
    }

    public static boolean isExpired(String name, Timestamp current, int seconds) {
        boolean expired;
        // A name that was never recorded counts as expired.
        if (!hasTimestamp(name)) {
            expired = true;
        }
        else {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(((Timestamp) timestamps.get(name)).getTime());
            c.add(Calendar.SECOND, seconds);

            Timestamp expireTime = new Timestamp(c.getTime().getTime());
            // Recorded at 10:00:00 with 30 seconds, the expiry time is 10:00:30; a current time of
            // 10:00:30 is not expired, while 10:00:31 is.
            expired = expireTime.before(current);
        }
        return expired;
    }

}
