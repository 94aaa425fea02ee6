package unnamed;

import android.content.Context;
import android.widget.ArrayAdapter;

/** The list of R.array.country_codes entries, one text row each. */
public class CountryListAdapter extends ArrayAdapter<String> {
    public CountryListAdapter(Context context, String[] countryCodes) {
        super(context, android.R.layout.simple_list_item_1, countryCodes);
    }
}
