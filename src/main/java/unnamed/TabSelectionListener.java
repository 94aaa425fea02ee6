package unnamed;

/**
 * Implemented by the host activity so fragments can request a tab switch.
 */
public interface TabSelectionListener {
    /** Called when a tab is selected */
    public void onTabSelected(Tab tab);
}
