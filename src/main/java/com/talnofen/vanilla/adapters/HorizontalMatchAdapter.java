/*
 * Binds user matches to a horizontal RecyclerView, one row per UserMatch showing the username, a
 * round profile photo and a marker for new matches. The match list is a static field, so the
 * constructor, swap, getItemCount, onBindViewHolder and the static hasNewMatches all read and
 * write one list shared by every instance. onBindViewHolder also widens the outer margin of the
 * first and last rows and loads photos asynchronously through Picasso.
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

import java.util.ArrayList;
import java.util.List;

public class HorizontalMatchAdapter extends RecyclerView.Adapter<HorizontalMatchAdapter.MyViewHolder> {
    private Context context;
    private int timeZoneDifference = 0;

    /**
     * Static, so each new adapter replaces the list that every other instance and hasNewMatches
     * see, while swap changes its contents in place instead.
     */
    public static List<UserMatch> matchesList = new ArrayList<>();

    public HorizontalMatchAdapter(List<UserMatch> matchesList, Context _context, int _timeZoneDifference) {
        HorizontalMatchAdapter.matchesList = matchesList;
        this.context = _context;
        this.timeZoneDifference = _timeZoneDifference;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView username;
        private ImageView profilePhoto;
        private View newMatchCircleView;

        public MyViewHolder(View view) {
            super(view);
            username = view.findViewById(R.id.usernameTextView);
            profilePhoto = view.findViewById(R.id.userProfilePhotoCircleImageView);
            newMatchCircleView = view.findViewById(R.id.newMatchCircleView);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.horizontal_match_object_layout, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        final UserMatch match = matchesList.get(position);
        // The holder is kept out of recycling because the margins and text colour set below are
        // never reset, so a reused holder would carry them to another position.
        holder.setIsRecyclable(false);
        if ( position == 0 ) {

            // Converts 1 dp to whole pixels, rounding to nearest: density 1.5 gives (int)(1.5 +
            // 0.5) = 2, so the left margin becomes 8 * 2 = 16 px.
            float scale = context.getResources().getDisplayMetrics().density;
            int pixels = (int) (1 * scale + 0.5f);


            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
            layoutParams.setMargins(8 * pixels, layoutParams.topMargin, layoutParams.rightMargin, layoutParams.bottomMargin);

            holder.itemView.setLayoutParams(layoutParams);
            holder.itemView.requestLayout();
        }
        else if( position == matchesList.size() - 1 )
        {
            float scale = context.getResources().getDisplayMetrics().density;
            int pixels = (int) (1 * scale + 0.5f);

            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
            layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, 8 * pixels, layoutParams.bottomMargin);

            holder.itemView.setLayoutParams(layoutParams);
            holder.itemView.requestLayout();

        }
        try {


            holder.username.setText(match.getUsername());
            String profilePhotoURLString = match.getProfilePhotoURL();
            // A null URL is handled like an empty one so the equals checks below cannot throw.
            if (profilePhotoURLString == null) {
                profilePhotoURLString = "";
            }
            if (profilePhotoURLString.equals("") || profilePhotoURLString.equals("null")) {
                Picasso.with(context).load(R.drawable.no_photo).fit()
                        .transform(new CircleTransform())
                        .into(holder.profilePhoto);
            }else {

                // The stored value is a path appended to a fixed media base URL, and fit() sizes
                // the image to the ImageView before CircleTransform is applied.
                String url = "http://media-server.example/media/" + profilePhotoURLString;
                Picasso.with(context).load(url).fit()
                        .transform(new CircleTransform())
                        .into(holder.profilePhoto);
            }

        } catch (Exception e) {

            Log.e("Error", "" + e.getMessage());
        }

        // New matches show the marker and recolour the username, while other matches only hide the
        // marker.
        if( match.isNew() ) {
            holder.newMatchCircleView.setVisibility(View.VISIBLE);
            holder.username.setTextColor(context.getResources().getColor(R.color.colorSecondaryDark));
        }else{
            holder.newMatchCircleView.setVisibility(View.GONE);
        }



    }

    /**
     * Returns true at the first match in the shared list that is flagged new, and false for a null
     * or empty list. Because the list is static, this can be called without an adapter instance.
     */
    public static boolean hasNewMatches() {



        if( matchesList != null ) {

            for (int i = 0; i < matchesList.size(); i++) {
                UserMatch match = matchesList.get(i);
                if ( match.isNew() ) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Replaces the contents of the shared list in place and redraws every row, so hasNewMatches
     * keeps reading the same list object.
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
