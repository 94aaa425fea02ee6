/*
 * Maps HOME, FRIENDS and SHARE to page positions 0, 1 and 2; IndexTabMap holds the inverse.
 */
package unnamed;

import java.util.HashMap;

public class TabIndexMap extends HashMap<Tab, Integer> {
    public TabIndexMap() {
        super();
        put(Tab.HOME, 0);
        put(Tab.FRIENDS, 1);
        put(Tab.SHARE, 2);
    }
}
