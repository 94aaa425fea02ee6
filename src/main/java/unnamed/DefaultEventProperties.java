/*
 * HashMap preset with source set to app, used by Analytics.trackEvent.
 */
package unnamed;

import java.util.HashMap;

class DefaultEventProperties extends HashMap {

    DefaultEventProperties() {
        put("source", "app");
    }

}
