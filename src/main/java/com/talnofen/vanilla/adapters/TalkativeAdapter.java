/*
 * Shows talkative users as cards in a RecyclerView, one per TalkativeUser in a list the adapter
 * holds and replaces in place. Each MyViewHolder looks up its views by id once. onBindViewHolder
 * sets the name, a square photo, a click that opens the profile, gender and preference text,
 * rounded distance, edge margins, and an activity icon. The top margin depends on position. The
 * bottom margin depends on position and on the list size. swap replaces the contents and redraws
 * everything.
 */
package com.talnofen.vanilla.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.talnofen.vanilla.R;
import com.talnofen.vanilla.models.TalkativeUser;
import com.talnofen.vanilla.utils.Constants;
import com.talnofen.vanilla.utils.Utils;
import com.talnofen.vanilla.views.SquareImageView;

import java.util.List;

public class TalkativeAdapter extends RecyclerView.Adapter<TalkativeAdapter.MyViewHolder> {

    /**
     * Used for Picasso, resource and density lookups, and the profile call on tap.
     */
    private Context context;

    /**
     * Holds the views found by findViewById when the card is inflated, so each bind reuses them
     * without searching again.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout talkativeUserObject;
        private CardView talkativeCardView;
        private TextView username;
        private TextView distance;
        private TextView info;
        private SquareImageView profilePhoto;
        private ImageView onlineIcon;

        public MyViewHolder(View view) {
            super(view);
            talkativeUserObject = view.findViewById(R.id.talkativeUserObject);
            talkativeCardView = view.findViewById(R.id.talkativeCardView);
            username = view.findViewById(R.id.usernameTextView);
            distance = view.findViewById(R.id.distanceTextView);
            info = view.findViewById(R.id.infoTextView);
            profilePhoto = view.findViewById(R.id.profilePhotoImageView);
            onlineIcon = view.findViewById(R.id.onlineIcon);
        }
    }

    /**
     * The caller's list, held by reference. swap clears and refills it, so it must be mutable.
     */
    public List<TalkativeUser> talkativeUsersList;

    public TalkativeAdapter(Context context, List<TalkativeUser> talkativeUsersList) {
        this.talkativeUsersList = talkativeUsersList;
        this.context = context;
    }

    @Override
    public TalkativeAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.talkative_user_object_layout, parent, false);

        return new TalkativeAdapter.MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(TalkativeAdapter.MyViewHolder holder, int position) {
        final TalkativeUser talkativeUser = talkativeUsersList.get(position);
        // Margins and the GONE icon are set but never reset here. Holders are therefore kept out
        // of the recycle pool so another user never inherits them.
        holder.setIsRecyclable(false);

        // Any exception stops the rest of the bind and is logged with its cause.
        try {

            holder.username.setText(talkativeUser.getUsername());

            String profilePhotoURL = talkativeUser.getProfilePhotoURL();
            profilePhotoURL = profilePhotoURL == null ? "" : profilePhotoURL;
            if ( !profilePhotoURL.equals("") && !profilePhotoURL.equals("null") ) {
                // Unlike the nearby-users grid, no CircleTransform is applied, so the photo stays
                // square and center-cropped.
                Picasso.with(context).load("http://media.example/app/" + profilePhotoURL)
                        .fit()
                        .centerCrop()
                        .into(holder.profilePhoto);
            } else {
                Picasso.with(context).load(R.drawable.no_photo)
                        .fit()
                        .centerCrop()
                        .into(holder.profilePhoto);
            }


            holder.talkativeCardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The user id is a string here. It is parsed to an int only when the card is
                    // tapped.
                    Utils.getUserProfile(null, context, Integer.parseInt(talkativeUser.getUserId()), null, false);
                }
            });


            Resources res = context.getResources();
            // Builds a resource name from the value. For example, a gender of 2 looks up
            // gender_description_2. getIdentifier returns 0 for an unknown name, leaving the text
            // empty.
            int genderDescriptionStringId = res.getIdentifier("gender_description_" + talkativeUser.getGender(), "string", context.getPackageName());
            String genderDescription = "";
            if (genderDescriptionStringId != 0) {
                genderDescription = context.getResources().getString(genderDescriptionStringId);
            }


            String sexualPreference = "";
            // Same lookup for the preference. A resource whose text is literally "null" is treated
            // as empty.
            int sexualPreferenceDescriptionStringId = res.getIdentifier("sexual_preference_description_" + talkativeUser.getSexualPreference(), "string", context.getPackageName());
            if (sexualPreferenceDescriptionStringId != 0) {
                sexualPreference = context.getResources().getString(sexualPreferenceDescriptionStringId);
            }
            sexualPreference = sexualPreference.equals("") || sexualPreference.equals("null") ? "" : sexualPreference;
            // "Gender, preference", or whichever of the two is known.
            holder.info.setText(genderDescription.equals("") || sexualPreference.equals("") ? genderDescription + sexualPreference : genderDescription + ", " + sexualPreference);


            // The distance arrives as text, so it is checked against "-1", "null" and empty before
            // parsing.
            String distance = talkativeUser.getDistance();
            distance = distance == null ? "" : distance;
            // No distance:
            if ( distance.equals("-1") || distance.equals("null") || distance.equals("") ) {
               holder.distance.setText(context.getResources().getString(R.string.kilometer_km, "NaN"));
            } else {
                // The distance text is parsed as a float, e.g. "2.6" shows 3. Text that does not
                // parse shows "NaN" as well.
                try {
                    holder.distance.setText(context.getResources().getString(R.string.kilometer_km, Math.round(Float.parseFloat(distance)) + ""));
                } catch (NumberFormatException nfe) {
                    holder.distance.setText(context.getResources().getString(R.string.kilometer_km, "NaN"));
                }
            }


            // The last item gets a 77 dp bottom margin. When the count is even, the second-to-last
            // does too. With 5 items only position 4 gets it; with 6 items, positions 4 and 5 do.
            if ( (position == talkativeUsersList.size() -1) || ( (talkativeUsersList.size() % 2 == 0) && (position == talkativeUsersList.size() -2) ) ) {
                float scale = context.getResources().getDisplayMetrics().density;
                // 77 dp is rounded to whole pixels as a whole. At density 2.75 that gives 212 px.
                int dpAsPixels = (int) (77*scale + 0.5f);

                // The cast needs the card's parent to be a RelativeLayout. Only the bottom margin
                // changes.
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.talkativeCardView.getLayoutParams();
                lp.setMargins(lp.leftMargin, lp.topMargin, lp.rightMargin, dpAsPixels);
                holder.talkativeCardView.setLayoutParams(lp);
                holder.talkativeCardView.requestLayout();
            }

            // Positions 0 and 1 get an 8 dp top margin. At density 2.75, 8 × 2.75 + 0.5 = 22.5,
            // which truncates to 22 px. In a one-item list, position 0 gets both this and the
            // bottom margin.
            if ( position == 0 || position == 1 ) {
                float scale = context.getResources().getDisplayMetrics().density;
                int dpAsPixels = (int) (8*scale + 0.5f);

                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.talkativeCardView.getLayoutParams();
                lp.setMargins(lp.leftMargin, dpAsPixels, lp.rightMargin, lp.bottomMargin);
                holder.talkativeCardView.setLayoutParams(lp);
                holder.talkativeCardView.requestLayout();
            }


            // Check if active in the last 15 minutes:
            if ( talkativeUser.getHasToken() == 1 ) {
                // 0 to 15 minutes since last activity turns the icon green. Over 15 and up to
                // LAST_ACTIVITY_MIN_LIMIT turns it yellow. Otherwise, or without a token, the icon
                // is hidden.
                if ( talkativeUser.getLastActivityMinutesAgo() <= 15 && talkativeUser.getLastActivityMinutesAgo() > -1 ) {
                    holder.onlineIcon.setColorFilter(context.getResources().getColor(R.color.colorGreen));
                } else if ( talkativeUser.getLastActivityMinutesAgo() <= Constants.Companion.getLAST_ACTIVITY_MIN_LIMIT() && talkativeUser.getLastActivityMinutesAgo() > 15 ) {
                    holder.onlineIcon.setColorFilter(context.getResources().getColor(R.color.colorYellow));
                } else {
                    holder.onlineIcon.setVisibility(View.GONE);
                }
            } else {
                holder.onlineIcon.setVisibility(View.GONE);
            }


        } catch (Exception e) {
            // Logs the full exception with its stack trace.
            Log.e("Error", "Error", e);
        }

    }

    /**
     * Copies datas into the held list after clearing it. Every card is then rebound.
     */
    public void swap(List<TalkativeUser> datas) {
        // Clear current data-set:
        talkativeUsersList.clear();

        // Add the new items to the data-set:
        talkativeUsersList.addAll(datas);

        // Notify the observers of the change in the dataset:
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return talkativeUsersList.size();
    }
}
