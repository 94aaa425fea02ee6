/*
 * Handles a tap in the country list. It returns the tapped entry to the caller as the "country"
 * extra with RESULT_OK and finishes CountrySelectionActivity.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.telnono.frontend.gui.registration.CountrySelectionActivity;

/** Hands the tapped country entry back to the caller (extra "country") and closes the list. */
public class CountrySelectionItemListener implements AdapterView.OnItemClickListener {
    private final CountrySelectionActivity activity;
    private final ListView listView;

    public CountrySelectionItemListener(CountrySelectionActivity activity, ListView listView) {
        this.activity = activity;
        this.listView = listView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent result = new Intent();
        // The entry goes back unchanged, e.g. "Italy (+39)", and VerifyPhoneActivity cuts the dial
        // code out of the parentheses.
        result.putExtra("country", (String) listView.getItemAtPosition(position));
        activity.setResult(Activity.RESULT_OK, result);
        activity.finish();
    }
}
