/*
 * Lists the country codes from the country_codes string array resource through CountryListAdapter
 * and hands item taps to CountrySelectionItemListener, which also gets the list view; the action
 * bar's home button navigates up to the parent activity.
 */
package com.telnono.frontend.gui.registration;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.widget.ListView;

import com.telnono.R;

import unnamed.CountrySelectionItemListener;
import unnamed.CountryListAdapter;

public class CountrySelectionActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enables the up arrow whose android.R.id.home click onOptionsItemSelected handles.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.telnono_country_selection);
        Intent intent = getIntent();
        populateCountryList(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void populateCountryList(Intent intent) {
        String[] countryCodes = loadCountryCodes();
        ListView codeContainer = (ListView) findViewById(R.id.countryCodesContainer);
        codeContainer.setAdapter(new CountryListAdapter(this, countryCodes));
        codeContainer.setOnItemClickListener(new CountrySelectionItemListener(this, codeContainer));
    }

    private String[] loadCountryCodes() {
        // The order of the resource array is the order of the list.
        return getResources().getStringArray(R.array.country_codes);
    }
}
