/*
 * Shows a single-choice list of profile detail values. Tapping a row marks only that object as
 * chosen, stores its id in chosenOptionId and re-binds every row, so only the chosen row is
 * highlighted.
 */
package com.talnofen.vanilla.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnofen.vanilla.R;
import com.talnofen.vanilla.models.ProfileDetailObject;

import java.util.List;

public class MissingProfileDetailsAdapter extends RecyclerView.Adapter<MissingProfileDetailsAdapter.MyViewHolder> {

    public List<ProfileDetailObject> profileDetailObjectList;

    private Context context;
    private Activity activity;
    /**
     * Id of the last tapped option; it stays 0 until a row is tapped.
     */
    public int chosenOptionId;

    public MissingProfileDetailsAdapter(Activity activity, Context context,
                                        List<ProfileDetailObject> profileDetailObjectList) {
        this.profileDetailObjectList = profileDetailObjectList;
        this.activity = activity;
        this.context = context;

        chosenOptionId = 0;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView valueTextView;

        public MyViewHolder(View view) {
            super(view);
            valueTextView = view.findViewById(R.id.valueTextView);
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.missing_profile_detail_object_layout, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        final ProfileDetailObject profileDetailObject = profileDetailObjectList.get(position);

        // Clicks and background colors go to the parent of valueTextView, which the cast requires
        // to be a RelativeLayout.
        final RelativeLayout rootView = (RelativeLayout) holder.valueTextView.getParent();

        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears every chosen flag before setting the tapped one, so exactly one object is
                // chosen afterward; notifyDataSetChanged then re-binds all rows to repaint them.
                for (int i = 0; i < profileDetailObjectList.size(); i++) {
                    ProfileDetailObject detailObject = profileDetailObjectList.get(i);
                    detailObject.setChosen(false);
                }
                profileDetailObject.setChosen(true);
                chosenOptionId = profileDetailObject.getId();
                notifyDataSetChanged();
            }
        });

        holder.valueTextView.setText(profileDetailObject.getValue());
        // Colors come only from the chosen flag in the model, so a flag the caller set before
        // display is shown as well.
        if (profileDetailObject.isChosen()) {
            rootView.setBackgroundColor(context.getResources().getColor(R.color.colorPrimary));
            holder.valueTextView.setTextColor(context.getResources().getColor(R.color.white));
        } else {
            rootView.setBackgroundColor(context.getResources().getColor(R.color.white));
            holder.valueTextView.setTextColor(context.getResources().getColor(R.color.darkGray));
        }

    }

    @Override
    public int getItemCount() {
        return profileDetailObjectList.size();
    }
}
