/*
 * Binds each UserMatch to a row with its username, rounded distance, formatted match date, round
 * profile photo and a new-match marker. The adapter works on the list passed to its constructor,
 * which swap clears and refills in place. Every date is formatted with the time-zone offset given
 * at construction.
 */
package com.talnofen.vanilla.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.talnofen.vanilla.R;
import com.talnofen.vanilla.models.UserMatch;
import com.talnofen.vanilla.transformations.CircleTransform;
import com.talnofen.vanilla.utils.Utils;

import java.util.List;

public class MatchAdapter extends RecyclerView.Adapter<MatchAdapter.MyViewHolder> {
    public List<UserMatch> matchesList;
    private Context context;
    private int timeZoneDifference = 0;

    public MatchAdapter(List<UserMatch> matchesList, Context _context, int _timeZoneDifference) {
        this.matchesList = matchesList;
        this.context = _context;
        this.timeZoneDifference = _timeZoneDifference;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView username, info, date, distance;
        private ImageView profilePhoto;
        private View newMatchCircleView;

        public MyViewHolder(View view) {
            super(view);
            username = view.findViewById(R.id.usernameTextView);
            distance = view.findViewById(R.id.distanceTextView);
            date = view.findViewById(R.id.dateTextView);
            info = view.findViewById(R.id.infoTextView);
            profilePhoto = view.findViewById(R.id.profilePhotoImageView);
            newMatchCircleView = view.findViewById(R.id.newMatchCircleView);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.match_object_layout, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        UserMatch match = matchesList.get(position);
        // Not recycled because the highlighted date colour for new matches is never reset.
        holder.setIsRecyclable(false);


        // A failure in this block, such as parseFloat throwing on a non-numeric distance, skips
        // the rest of it, including the photo.
        try {

            holder.username.setText(match.getUsername());

            // A distance of "-1" shows NaN in the kilometre string. Other values are parsed and
            // rounded to the nearest whole number, so "12.6" displays as 13.
            if( match.getDistance().equals("-1") ) {
                holder.distance.setText(context.getResources().getString(R.string.kilometer_km, "NaN"));
            }else{
                holder.distance.setText(context.getResources().getString(R.string.kilometer_km, "" + (Math.round(Float.parseFloat(match.getDistance())))));
            }

            // Date formatting has its own try, so a bad date leaves the date text unset while the
            // photo still loads.
            try {
                String matchedString = Utils.dateFormatter(context, match.getDate(), timeZoneDifference);
                holder.date.setText(matchedString);
            }
            catch (Exception ex ) {

                Log.e("Error", "" + ex.getMessage() );
            }

            String profilePhotoURLString = match.getProfilePhotoURL();
            if ( profilePhotoURLString.equals("") || profilePhotoURLString.equals("null") ) {
                Picasso.with(context).load(R.drawable.no_photo).fit()
                        .transform(new CircleTransform())
                        .into(holder.profilePhoto);
            }else {

                String url = "http://media-server.example/media/" + profilePhotoURLString;
                Picasso.with(context).load(url).fit()
                        .transform(new CircleTransform())
                        .into(holder.profilePhoto);
            }

        } catch (Exception e) {

            Log.e("Error", "" + e.getMessage());
        }

        // New matches show the marker and colour the date text, not the username.
        if( match.isNew() ) {
            holder.newMatchCircleView.setVisibility(View.VISIBLE);
            holder.date.setTextColor(context.getResources().getColor(R.color.colorSecondaryDark));
        }else{
            holder.newMatchCircleView.setVisibility(View.GONE);
        }



    }

    /**
     * Clears and refills the constructor's list in place, then redraws every row.
     */
    public void swap(List<UserMatch> datas) {
        matchesList.clear();
        matchesList.addAll(datas);
        notifyDataSetChanged();
    }


    @Override
    public int getItemCount() {
        return matchesList.size();
    }
}
