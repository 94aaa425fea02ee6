/*
 * Maps page positions 0, 1 and 2 to HOME, FRIENDS and SHARE; TabIndexMap holds the inverse
 * mapping.
 */
package unnamed;

import java.util.HashMap;

public class IndexTabMap extends HashMap<Integer, Tab> {
    public IndexTabMap() {
        super();
        put(0, Tab.HOME);
        put(1, Tab.FRIENDS);
        put(2, Tab.SHARE);
    }
}
