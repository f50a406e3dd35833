/*
 * Backs a list or grid of profile visitors, one row per Visit. Each row shows a circular photo,
 * the username, a formatted visit date, a tap that opens the profile, and colours that mark new
 * visitors. getView reuses convertView or inflates a row, then looks up and sets every view on
 * each call. getItem returns null and getItemId returns 0 for every position, so callers get data
 * only through the rows themselves.
 */
package com.talnofen.vanilla.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.talnofen.vanilla.R;
import com.talnofen.vanilla.models.Visit;
import com.talnofen.vanilla.transformations.CircleTransform;
import com.talnofen.vanilla.utils.Utils;
import com.talnofen.vanilla.views.SquareImageView;

import java.util.List;

public class VisitAdapter extends BaseAdapter {
    private Context mContext;
    private List<Visit> visitList;
    /**
     * Passed to Utils.dateFormatter together with each visit's date when the date text is built.
     */
    private int timeZoneDifference;

    public VisitAdapter(List<Visit> _visitList, Context c, int _timeZoneDifference) {
        this.visitList = _visitList;
        mContext = c;
        this.timeZoneDifference = _timeZoneDifference;

    }

    public int getCount() {

        return visitList.size();
    }

    public Object getItem(int position) {
        // Always null: the Visit objects are not exposed through the adapter.
        return null;
    }

    public long getItemId(int position) {
        // Always 0, so items have no distinct ids.
        return 0;
    }

    // Inflate or reuse the row view and fill it with the visit's data:
    public View getView(int position, View convertView, ViewGroup parent) {
        // Read first, so a position outside visitList throws before any view work is done.
        final Visit visit = visitList.get(position);

        View gridCell = convertView;
        if (gridCell == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            gridCell = inflater.inflate(R.layout.visit_object_layout, null);
        }

        // All child views are looked up under visitObject on every call, with no cached holder.
        RelativeLayout visitObject = gridCell.findViewById(R.id.visitObject);

        SquareImageView userProfilePhotoCircleImageView = visitObject.findViewById(R.id.userProfilePhotoCircleImageView);
        String profilePhotoURL = visit.getProfilePhotoURL();
        profilePhotoURL = profilePhotoURL == null ? "" : profilePhotoURL;

        if (!profilePhotoURL.equals("") && !profilePhotoURL.equals("null")) {
            // The relative path is appended to the media base URL. The photo is fitted and cut to
            // a circle, without center cropping. A null or literal "null" path loads no_photo.
            Picasso.with(mContext).load("http://media.example/app/" + profilePhotoURL)
                  .fit()
                  .transform(new CircleTransform())
                  .into(userProfilePhotoCircleImageView);
        } else {
            Picasso.with(mContext).load(R.drawable.no_photo)
                  .fit()
                  .transform(new CircleTransform())
                  .into(userProfilePhotoCircleImageView);
        }


        TextView userUsernameTextView = visitObject.findViewById(R.id.userUsernameTextView);
        userUsernameTextView.setText(visit.getUsername());


        TextView userVisitDateTextView = visitObject.findViewById(R.id.userVisitDateTextView);
        // The visit's raw date and the time zone difference are turned into display text by
        // Utils.dateFormatter.
        userVisitDateTextView.setText(Utils.dateFormatter(mContext, visit.getDate(), timeZoneDifference));


        // On click with the received user id - open the user's profile:
        visitObject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // visit is a final local of this call, so each row opens its own user. The string
                // id is parsed to an int only on tap.
                Utils.getUserProfile(null, mContext, Integer.parseInt(visit.getUserId()), null, false);
            }
        });


        // Check if we need to style this element:
        if (visit.getIsNewVisitor() == 1) {
            // A visit marked new shows its date in the primary colour and the name in black. Both
            // are set explicitly, as are the gray colours in the other branch.
            userVisitDateTextView.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));
            userUsernameTextView.setTextColor(mContext.getResources().getColor(R.color.black));
        } else {
            // A reused row may still carry a new visitor's colours.
            userVisitDateTextView.setTextColor(mContext.getResources().getColor(R.color.gray));
            userUsernameTextView.setTextColor(mContext.getResources().getColor(R.color.gray));
        }


        return gridCell;
    }

}
