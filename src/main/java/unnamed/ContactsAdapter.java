/*
 * Shows contacts from a name index as list rows, each a display name with its sorted user ids,
 * with an optional header row ahead of them. rowAt maps list positions past the header into rows,
 * and getView, getContactName and getPhoneNumber all go through it, so a header shifts every
 * contact position by one. The filter builds a new row list from allRows and publishResults swaps
 * it into rows, leaving allRows and the header unchanged.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Rows of contacts from a name index (display name to its user ids, which are dialable numbers),
 * with an optional header row at position 0 (id 0). With showNumbers a row also shows the first
 * number. The filter keeps the rows whose name holds the typed text.
 */
public class ContactsAdapter extends BaseAdapter implements Filterable {
    private final Context context;
    private final boolean showNumbers;
    /**
     * Every row from the index, in key order. Filtering always reads from here, so narrowing and
     * then widening the typed text brings rows back.
     */
    private final List<Map.Entry<String, List<String>>> allRows = new ArrayList<>();
    /**
     * The rows on screen, which are allRows until a filter result replaces them.
     */
    private List<Map.Entry<String, List<String>>> rows = allRows;
    private Map.Entry<String, List<String>> header = null;

    /**
     * A null index gives an adapter with no rows; otherwise each value must be a collection of
     * strings.
     */
    public ContactsAdapter(Context context, TreeMap index, boolean showNumbers) {
        this.context = context;
        this.showNumbers = showNumbers;
        if (index != null) {
            for (Object entry : index.entrySet()) {
                Map.Entry contact = (Map.Entry) entry;
                allRows.add(row((String) contact.getKey(), (Collection) contact.getValue()));
            }
        }
    }

    private static Map.Entry<String, List<String>> row(String name, Collection numbers) {
        // The numbers are copied and sorted, so the first number shown is the smallest in string
        // order.
        List<String> sorted = new ArrayList<String>(numbers);
        Collections.sort(sorted);
        return new AbstractMap.SimpleEntry<String, List<String>>(name, sorted);
    }

    public void setHeader(String title, HashSet numbers) {
        header = row(title, numbers);
        notifyDataSetChanged();
    }

    private Map.Entry<String, List<String>> rowAt(int position) {
        if (header != null) {
            if (position == 0) return header;
            // With a header, position 3 reads rows.get(2).
            position--;
        }
        return rows.get(position);
    }

    public String getContactName(int position) {
        return rowAt(position).getKey();
    }

    public String getPhoneNumber(int position, int index) {
        return rowAt(position).getValue().get(index);
    }

    @Override
    public int getCount() {
        return rows.size() + (header != null ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        return getContactName(position);
    }

    @Override
    public long getItemId(int position) {
        // The header gets id 0 and every other row gets position + 1, so no contact row has id 0
        // whether or not a header exists.
        return header != null && position == 0 ? 0 : position + 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Map.Entry<String, List<String>> row = rowAt(position);
        boolean withNumber = showNumbers && !row.getValue().isEmpty();
        View view = LayoutInflater.from(context).inflate(withNumber ? android.R.layout.simple_list_item_2 : android.R.layout.simple_list_item_1, parent, false);
        ((TextView) view.findViewById(android.R.id.text1)).setText(row.getKey());
        if (withNumber) ((TextView) view.findViewById(android.R.id.text2)).setText("+" + row.getValue().get(0));
        return view;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence text) {
                // A null text keeps every row, and matching ignores case and looks at the name
                // only.
                String typed = text == null ? "" : text.toString().toLowerCase();
                List<Map.Entry<String, List<String>>> kept = new ArrayList<>();
                for (Map.Entry<String, List<String>> row : allRows) {
                    if (row.getKey().toLowerCase().contains(typed)) kept.add(row);
                }
                FilterResults results = new FilterResults();
                results.values = kept;
                results.count = kept.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence text, FilterResults results) {
                rows = (List<Map.Entry<String, List<String>>>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
