/*
 * The three main screens; each constant carries its own name as a private label.
 */
package unnamed;

public enum Tab {

    HOME("HOME"), FRIENDS("FRIENDS"), SHARE("SHARE");

    private final String label;


    private Tab(String label) {
        this.label = label;
    }

}
