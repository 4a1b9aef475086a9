/*
 * Adapter for the contact list that keeps two lists: allItems holds everything it was given, and
 * items holds the rows that match the current filter text. Search goes through the Filter. Its
 * result replaces items and its text is remembered as constraint, so updateList can apply the same
 * search to fresh contacts. Row binding and letter lookup both work on items, so positions always
 * refer to the visible, filtered rows.
 */
package com.tortelix.dicall.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.tortelix.dicall.R;
import com.tortelix.dicall.bean.ContactMember;

import java.util.ArrayList;
import java.util.List;

/**
 * Contacts sorted by first letter; the letter shows on the first row of its group. The filter
 * keeps the rows whose name or number contains the typed text.
 */
public class ContactAdapter extends BaseAdapter implements Filterable {
    private Context context;
    private List<ContactMember> allItems;
    private List<ContactMember> items;
    private String constraint = "";

    public ContactAdapter(Context context, List<ContactMember> list) {
        this.context = context;
        updateList(list);
    }

    public List<ContactMember> getItems() {
        return items;
    }

    /**
     * New contacts, shown through the filter typed last.
     */
    public void updateList(List<ContactMember> list) {
        // A null list is stored as an empty one, so matching never iterates over null.
        allItems = list == null ? new ArrayList<ContactMember>() : list;
        items = matching(constraint);
        notifyDataSetChanged();
    }

    /**
     * The first row of the letter, else -1.
     */
    public int getPositionForLetter(char letter) {
        for (int i = 0; i < items.size(); i++) {
            // Only the first character of firstLetter is compared. The scan returns the first hit,
            // which is the top of that letter's group when rows are sorted.
            if (items.get(i).getFirstLetter().charAt(0) == letter) {
                return i;
            }
        }
        return -1;
    }

    private List<ContactMember> matching(String text) {
        List<ContactMember> result = new ArrayList<>();
        for (ContactMember member : allItems) {
            // String.contains is case-sensitive and matches the empty string, so empty text keeps
            // every contact. For example, "138" keeps anyone whose name or number contains 138.
            if (member.getContactName().contains(text) || member.getPhoneNum().contains(text)) {
                result.add(member);
            }
        }
        return result;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence text) {
                // Runs off the main thread. It builds a new list and leaves items alone until
                // publishResults.
                FilterResults results = new FilterResults();
                results.values = matching(text == null ? "" : text.toString().trim());
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence text, FilterResults results) {
                // The trimmed text is saved only when results are published, so updateList reuses
                // the search that is actually on screen.
                constraint = text == null ? "" : text.toString().trim();
                items = (List<ContactMember>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_contact, parent, false);
        }
        ContactMember member = items.get(position);
        TextView letterText = (TextView) convertView.findViewById(R.id.tv_letter);
        // A header shows when this row's letter differs from the row above; for letters A, A, B it
        // appears on rows 0 and 2. Visibility is set both ways because rows are recycled.
        boolean first = position == 0 || !items.get(position - 1).getFirstLetter().equals(member.getFirstLetter());
        letterText.setText(member.getFirstLetter());
        letterText.setVisibility(first ? View.VISIBLE : View.GONE);
        ((TextView) convertView.findViewById(R.id.tv_name)).setText(member.getContactName());
        ((TextView) convertView.findViewById(R.id.tv_number)).setText(member.getPhoneNum());
        return convertView;
    }
}
