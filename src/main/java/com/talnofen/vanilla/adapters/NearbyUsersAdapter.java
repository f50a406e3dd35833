/*
 * Shows nearby users in a RecyclerView, one card per User in a list that the adapter holds and
 * changes in place. onCreateViewHolder inflates a card, and MyViewHolder binds its views through
 * ButterKnife. onBindViewHolder fills each card with the name, photo, gender and preference text,
 * rounded distance, a click that opens the profile, a top margin for the first three positions,
 * and an activity icon. addItems and swap change the held list and then redraw every item. An
 * exception during a bind is logged, and the rest of that card is left unset.
 */
package com.talnofen.vanilla.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.squareup.picasso.Picasso;
import com.talnofen.vanilla.R;
import com.talnofen.vanilla.models.User;
import com.talnofen.vanilla.transformations.CircleTransform;
import com.talnofen.vanilla.utils.Constants;
import com.talnofen.vanilla.utils.Utils;
import com.talnofen.vanilla.views.SquareImageView;

import java.util.List;

public class NearbyUsersAdapter extends RecyclerView.Adapter<NearbyUsersAdapter.MyViewHolder> {

    /**
     * Used for Picasso loads, resource lookups and the profile call in click handlers.
     */
    private Context context;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.nearbyUserContainer)
        RelativeLayout nearbyUserContainer;

        @BindView(R.id.usernameTextView)
        TextView username;

        @BindView(R.id.distanceTextView)
        TextView distance;

        @BindView(R.id.infoTextView)
        TextView info;

        @BindView(R.id.profilePhotoImageView)
        SquareImageView profilePhoto;

        @BindView(R.id.onlineIcon)
        ImageView onlineIcon;

        public MyViewHolder(View view) {
            super(view);
            // Fills the @BindView fields through NearbyUsersAdapter$MyViewHolder_ViewBinding.
            ButterKnife.bind(this, view);
        }
    }

    /**
     * This is the caller's list, held by reference. addItems and swap call addAll and clear on it,
     * so it must be mutable, and the caller sees the changes.
     */
    public List<User> nearbyUsersList;

    public NearbyUsersAdapter(Context context, List<User> nearbyUsersList) {
        this.nearbyUsersList = nearbyUsersList;
        this.context = context;
    }

    @Override
    public NearbyUsersAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the view itself. Passing parent still
        // applies the layout params from the XML.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.nearby_user_layout, parent, false);

        return new NearbyUsersAdapter.MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(NearbyUsersAdapter.MyViewHolder holder, int position) {
        final User nearbyUser = nearbyUsersList.get(position);
        // Keeps this holder out of the recycle pool. The GONE icon and changed margin set below
        // are never reset in this method, so they are not carried over to another user.
        holder.setIsRecyclable(false);

        try {
            holder.username.setText(nearbyUser.getUsername());

            String profilePhotoURL = nearbyUser.getProfilePhotoURL();
            // A null URL and the literal text "null" both fall back to the bundled no_photo
            // drawable.
            profilePhotoURL = profilePhotoURL == null ? "" : profilePhotoURL;
            if ( !profilePhotoURL.equals("") && !profilePhotoURL.equals("null") ) {
                // The relative path is appended to the media base URL. The image is fitted to the
                // view, cut to a circle and center-cropped.
                Picasso.with(context).load("http://media.example/app/" + profilePhotoURL)
                        .fit()
                        .transform(new CircleTransform())
                        .centerCrop()
                        .into(holder.profilePhoto);
            } else {
                Picasso.with(context).load(R.drawable.no_photo)
                        .fit()
                        .transform(new CircleTransform())
                        .centerCrop()
                        .into(holder.profilePhoto);
            }


            Resources res = context.getResources();
            // The resource name is built from the value. For example, a gender of 2 looks up
            // gender_description_2. getIdentifier returns 0 when no such string exists, and the
            // description then stays empty.
            int genderDescriptionStringId = res.getIdentifier("gender_description_" + nearbyUser.getGender(), "string", context.getPackageName());
            String genderDescription = "";
            if (genderDescriptionStringId != 0) {
                genderDescription = context.getResources().getString(genderDescriptionStringId);
            }


            String sexualPreference = "";
            // Same lookup for the preference. Its result is also blanked if the resource text is
            // literally "null".
            int sexualPreferenceDescriptionStringId = res.getIdentifier("sexual_preference_description_" + nearbyUser.getSexualPreference(), "string", context.getPackageName());
            if (sexualPreferenceDescriptionStringId != 0) {
                sexualPreference = context.getResources().getString(sexualPreferenceDescriptionStringId);
            }
            sexualPreference = sexualPreference.equals("") || sexualPreference.equals("null") ? "" : sexualPreference;
            // "Gender, preference", or whichever of the two is known.
            holder.info.setText(genderDescription.equals("") || sexualPreference.equals("") ? genderDescription + sexualPreference : genderDescription + ", " + sexualPreference);


            String distance = "" + nearbyUser.getDistance();
            distance = distance == null ? "" : distance;
            // No distance:
            if ( distance.equals("-1") || distance.equals("null") || distance.equals("") ) {
                holder.distance.setText(context.getResources().getString(R.string.kilometer_km, "NaN"));
            } else {
                // Rounds to the nearest whole kilometre before formatting, so 4.5 shows 5. There
                // is no local catch here: a parse failure jumps to the outer catch, which skips
                // the click listener, the margin and the icon.
                holder.distance.setText(context.getResources().getString(R.string.kilometer_km, Math.round(Float.parseFloat(distance)) + ""));
            }


            holder.nearbyUserContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // nearbyUser is the final local of this bind, so each card opens the profile
                    // of its own user.
                    Utils.getUserProfile(null, context, nearbyUser.getUserId(), null, false);
                }
            });


            // Set top margin for the top three elements:
            if ( position == 0 || position == 1 || position == 2 ) {
                // The cast needs the card's params to be GridLayoutManager.LayoutParams, which
                // holds only under a grid layout manager. Only the top margin changes, to
                // standard_height.
                GridLayoutManager.LayoutParams lp = (GridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
                lp.setMargins(lp.leftMargin, context.getResources().getDimensionPixelSize(R.dimen.standard_height), lp.rightMargin, lp.bottomMargin);
                holder.itemView.setLayoutParams(lp);
                holder.itemView.requestLayout();
            }

            // Check if active in the last 15 minutes:
            if ( nearbyUser.getHasToken() == 1 ) {
                // Last activity from 0 to 15 minutes ago turns the icon green. Over 15 and up to
                // LAST_ACTIVITY_MIN_LIMIT turns it yellow. Anything else, including -1, hides it.
                if ( nearbyUser.getLastActivityMinutesAgo() <= 15 && nearbyUser.getLastActivityMinutesAgo() > -1 ) {
                    holder.onlineIcon.setColorFilter(context.getResources().getColor(R.color.colorGreen));
                } else if ( nearbyUser.getLastActivityMinutesAgo() <= Constants.Companion.getLAST_ACTIVITY_MIN_LIMIT() && nearbyUser.getLastActivityMinutesAgo() > 15 ) {
                    holder.onlineIcon.setColorFilter(context.getResources().getColor(R.color.colorYellow));
                } else {
                    holder.onlineIcon.setVisibility(View.GONE);
                }
            } else {
                holder.onlineIcon.setVisibility(View.GONE);
            }


        } catch (Exception e) {
            // Only the message is logged, without a stack trace.
            Log.e("Error", "" + e.getMessage());
        }

    }

    public void addItems(List<User> newNearbyUsersList) {

        // Appends after the existing items. notifyDataSetChanged then rebinds every visible card,
        // not just the new ones.
        this.nearbyUsersList.addAll(newNearbyUsersList);

        // Notify the observers of the change in the dataset:
        notifyDataSetChanged();
    }

    public void swap(List<User> datas) {
        // Clear current data-set:
        nearbyUsersList.clear();

        // Add the new items to the data-set:
        nearbyUsersList.addAll(datas);

        // Notify the observers of the change in the dataset:
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Counts the held list, so it reflects every change made through addItems and swap.
        return nearbyUsersList.size();
    }
}
