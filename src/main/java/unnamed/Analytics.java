/*
 * Sends analytics through ParseAnalytics: named events carry one shared property map, and app
 * opens pass the Intent that launched the app.
 */
package unnamed;

import android.content.Intent;

import com.parse.ParseAnalytics;

import java.util.Map;

public class Analytics {

    private static final Map eventProperties = new DefaultEventProperties();

    public static void trackEvent(String name) {
        ParseAnalytics.trackEventInBackground(name, eventProperties);
    }

    public static void trackAppOpened(Intent intent) {
        ParseAnalytics.trackAppOpenedInBackground(intent);
    }

}
