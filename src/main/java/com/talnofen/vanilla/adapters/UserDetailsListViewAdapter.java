/*
 * Fills profile detail rows in a ListView from UserDetailsListViewItem objects. Each row shows an
 * option title and its chosen value. getView reuses convertView when one is given, otherwise it
 * inflates a row, then sets both texts. Items whose chosen option id is 101 have their value
 * reformatted as a date. A null item leaves the row untouched.
 */
package com.talnofen.vanilla.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talnofen.vanilla.R;
import com.talnofen.vanilla.models.UserDetailsListViewItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class UserDetailsListViewAdapter extends ArrayAdapter<UserDetailsListViewItem> {
    /**
     * Set only by the four-argument constructor, and not read in this class.
     */
    private Activity activity;

    public UserDetailsListViewAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    public UserDetailsListViewAdapter(Activity activity, Context context, int resource, List<UserDetailsListViewItem> items) {
        super(context, resource, items);
        this.activity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            LayoutInflater vi = LayoutInflater.from(getContext());
            // Inflated with a null parent, so the root layout params in the XML are not applied.
            v = vi.inflate(R.layout.profile_detail_object_layout, null);
        }

        UserDetailsListViewItem p = getItem(position);

        // A null item returns the view unchanged, so a reused row keeps whatever it showed before.
        if (p != null) {
            TextView detailTitleTextView = v.findViewById(R.id.detailTitleTextView);
            if (detailTitleTextView != null) {
                detailTitleTextView.setText(p.getOption());
            }

            TextView detailInformationTextView = v.findViewById(R.id.detailInformationTextView);
            if (detailInformationTextView != null) {
                // For id 101, the value is read as dd-MM-yyyy and rewritten as dd MMM, yyyy. In an
                // English locale, "05-03-1990" becomes "05 Mar, 1990".
                if ( p.getChosenOptionId() == 101 ) {
                    String dateString = p.getChosenOption();
                    try {
                        // Empty, "null" and "0000-00-00" skip the parse and are shown as they are.
                        // On a ParseException, the raw text is shown instead.
                        if ( p.getChosenOption() != null && !p.getChosenOption().equals("0000-00-00") && !p.getChosenOption().equals("") && !p.getChosenOption().equals("null") ) {
                            SimpleDateFormat readFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
                            SimpleDateFormat writeFormat = new SimpleDateFormat("dd MMM, yyyy", Locale.getDefault());

                            Date convertedDate = readFormat.parse(dateString);

                            dateString = writeFormat.format(convertedDate);
                        }
                    } catch ( ParseException e ) {
                        e.printStackTrace();
                    }

                    detailInformationTextView.setText(dateString);
                } else {
                    detailInformationTextView.setText(p.getChosenOption());
                }
            }
        }

        return v;
    }

}
