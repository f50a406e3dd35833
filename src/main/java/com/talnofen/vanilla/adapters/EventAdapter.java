/*
 * Shows a list of events as cards, each with its name, short description, creation date and
 * subscriber and comment counts. Tapping a card opens the event's detail screen. Dates are
 * formatted with the offset given at construction, and both images show the no_photo placeholder.
 * swap replaces the contents of the held list and redraws all rows.
 */
package com.talnofen.vanilla.adapters;

import android.content.Context;
import android.content.Intent;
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
import com.talnofen.vanilla.legacy.EventDetailActivity;
import com.talnofen.vanilla.models.Event;
import com.talnofen.vanilla.transformations.CircleTransform;
import com.talnofen.vanilla.utils.Utils;

import java.util.List;

public class EventAdapter extends RecyclerView.Adapter<EventAdapter.MyViewHolder> {

    private List<Event> eventList;
    private Context context;
    private int timeZoneDifference;

    public EventAdapter(List<Event> eventList, Context context, int timeZoneDifference) {
        this.eventList = eventList;
        this.context = context;
        this.timeZoneDifference = timeZoneDifference;
    }

    /**
     * Looks up each view by id once, when the holder is built, so binding only sets values.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {

        CardView eventCardView;
        ImageView eventPhotoImageView, creatorUserImageView;
        TextView eventName, eventShortDescription, eventDate, eventSubscriptionsCount, eventCommentsCount;

        MyViewHolder(View view) {
            super( view );

            eventCardView = view.findViewById( R.id.eventCardView );
            eventPhotoImageView = view.findViewById( R.id.eventPhotoImageView );
            creatorUserImageView = view.findViewById( R.id.creatorUserImageView );
            eventName = view.findViewById( R.id.eventName );
            eventShortDescription = view.findViewById( R.id.eventShortDescription );
            eventDate = view.findViewById( R.id.eventDate );
            eventSubscriptionsCount = view.findViewById( R.id.eventSubscriptionsCount );
            eventCommentsCount = view.findViewById( R.id.eventCommentsCount );
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from( parent.getContext() ).inflate( R.layout.event_object_layout, parent, false );

        return new MyViewHolder( itemView );
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        final Event event = eventList.get( position );
        // Not recyclable, so the bottom margin added to the last card stays on that card's holder
        // and does not appear on another row.
        holder.setIsRecyclable( false );

        try {
            holder.eventName.setText( event.getEventName() );
            holder.eventShortDescription.setText( event.getEventShortDescription() );
            holder.eventDate.setText( Utils.dateFormatter( context, event.getCreateDate(), timeZoneDifference ) );
            // Counts are joined with fixed English labels; for example, 5 gives "5 SUBSCRIBERS".
            holder.eventSubscriptionsCount.setText( event.getEventSubscriptionsCount() + " SUBSCRIBERS" );
            holder.eventCommentsCount.setText( event.getEventCommentsCount() + " COMMENTS" );

            // The listener captures this row's event, so each card opens its own event, passing
            // its id and name as extras.
            holder.eventCardView.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent eventDetailIntent = new Intent( context, EventDetailActivity.class );
                    eventDetailIntent.putExtra( "eventId", event.getEventId() );
                    eventDetailIntent.putExtra( "eventName", event.getEventName() );
                    context.startActivity( eventDetailIntent );
                }
            } );

            Picasso.with( context ).load( R.drawable.no_photo )
                    .fit()
                    .centerCrop()
                    .into( holder.eventPhotoImageView );

            Picasso.with( context ).load( R.drawable.no_photo )
                    .fit()
                    .transform( new CircleTransform() )
                    .into( holder.creatorUserImageView );

            // Extra bottom margin for the last item
            if (position == eventList.size() - 1) {
                // The 1dp size is rounded to whole pixels before it is multiplied by 80. Density
                // 3.0 gives (int)(3.5) = 3, so the margin is 240 px; density 2.0 gives 160 px.
                final float scale = context.getResources().getDisplayMetrics().density;
                int pixels = (int) (1 * scale + 0.5f); // 1dip to px conversion

                // The cast needs the card's layout params to be RelativeLayout params. Otherwise
                // the catch below logs the ClassCastException and the margin is skipped.
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.eventCardView.getLayoutParams();
                lp.setMargins( lp.leftMargin, lp.topMargin, lp.rightMargin, (pixels * 80) );
                holder.eventCardView.setLayoutParams( lp );
                holder.eventCardView.requestLayout();
            }
        }
        catch (Exception e) {
            Log.e( "Error", "" + e.getMessage() );
        }

    }

    /**
     * Clears and refills the list the adapter already holds instead of replacing the reference, so
     * the items of datas are copied in.
     */
    public void swap(List<Event> datas){
        eventList.clear();
        eventList.addAll( datas );
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return eventList.size();
    }
}
