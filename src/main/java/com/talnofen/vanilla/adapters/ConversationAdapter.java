/*
 * Shows the user's conversations in a RecyclerView list. The list and the viewer's time-zone
 * offset are kept in static fields, so other code can look up, reorder, delete or sort
 * conversations without an adapter instance. The constructor installs the given list and offset
 * and marks conversations as loaded. onBindViewHolder then reads the static list at each position
 * to fill a row with the name, distance, last-message preview, avatars and a date prefixed with
 * "You" or "New". Of the methods that change this list, only addItems notifies the adapter.
 */
package com.talnofen.vanilla.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.squareup.picasso.Picasso;
import com.talnofen.vanilla.R;
import com.talnofen.vanilla.models.UserConversation;
import com.talnofen.vanilla.transformations.CircleTransform;
import com.talnofen.vanilla.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ConversationAdapter extends RecyclerView.Adapter<ConversationAdapter.MyViewHolder> {

    /**
     * This field is static, so every adapter instance and the static helpers share one list, and
     * each new adapter replaces it.
     */
    public static List<UserConversation> conversationsList = new ArrayList<>();
    private Context context;
    private Activity activity;
    /**
     * Hour offset used to format dates. When sorting, it also aligns conversations that carry
     * their own offset.
     */
    public static int timeZoneDifference;
    /**
     * Set to true once any adapter is built; nothing in this class sets it back to false.
     */
    public static boolean loadedConversationsOnce = false;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.usernameTextView) TextView username;
        @BindView(R.id.dateTextView) TextView date;
        @BindView(R.id.distanceTextView) TextView distance;
        @BindView(R.id.lastMessageTextView) TextView lastMessage;
        @BindView(R.id.profilePhotoImageView) ImageView profilePhoto;
        @BindView(R.id.replyImageView) ImageView replyImage;
        @BindView(R.id.newMessageCircleView) View newMessageCircleView;

        public MyViewHolder(View view) {
            super( view );
            ButterKnife.bind( this, view );
        }
    }

    public ConversationAdapter(Activity activity, List<UserConversation> conversationsList, Context context, int _timeZoneDifference) {
        ConversationAdapter.conversationsList = conversationsList;
        this.context = context;
        this.activity = activity;
        timeZoneDifference = _timeZoneDifference;
        loadedConversationsOnce = true;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from( parent.getContext() ).inflate( R.layout.conversation_object_layout, parent, false );

        return new MyViewHolder( itemView );
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        final UserConversation conversation = conversationsList.get( position );

        try {
            // Holders are not reused. State that is set only on some branches therefore cannot
            // carry over to another row: a hidden distance, a bold typeface, a gray color or the
            // first row's top margin.
            holder.setIsRecyclable( false );

            // Cleared first so that, if a later step throws before the message type is applied,
            // the row does not keep an older text.
            holder.lastMessage.setText( "" );
            holder.username.setText( conversation.getUsername() );

            // Extra top margin for the first item
            if (position == 0) {
                RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
                lp.setMargins( lp.leftMargin, context.getResources().getDimensionPixelSize( R.dimen.standard_height ), lp.rightMargin, lp.bottomMargin);
                holder.itemView.setLayoutParams( lp );
                holder.itemView.requestLayout();
            }

            if (conversation.getDistance() != null) {
                // A distance of "-1" shows the km label with NaN. Any other value is parsed and
                // rounded, so "3.6" shows as 4 and "2.4" as 2. Text that is not a number hides the
                // field.
                if (conversation.getDistance().equals( "-1" )) {
                    holder.distance.setText( context.getResources().getString( R.string.kilometer_km, "NaN" ) );
                }
                else {
                    try {
                        holder.distance.setText( context.getResources().getString( R.string.kilometer_km, Math.round( Float.parseFloat( conversation.getDistance() ) ) + "" ) );
                    } catch (NumberFormatException nfe) {
                        nfe.printStackTrace();
                        holder.distance.setVisibility( View.GONE );
                    }
                }
            }
            else {
                holder.distance.setVisibility( View.GONE );
            }

            // Stays empty unless the last sender is the viewer ("You, ") or the row has new
            // messages ("New, "). The second overwrites the first, so an unread row last sent by
            // the viewer shows only "New, ".
            String dateFormattedPrefix = "";

            // Sender ids arrive as strings that may be null, empty or the text "null", and each of
            // these is skipped. A non-numeric id makes parseInt throw, and the outer catch then
            // leaves the rest of the row unfilled.
            if (conversation.getSenderUserId() != null && !conversation.getSenderUserId().equals( "null" ) && !conversation.getSenderUserId().equals( "" ) ) {
                if (Integer.parseInt( conversation.getSenderUserId() ) == Utils.getUserId( context )) {
                    // The viewer's own avatar marks the row as a reply. It falls back to the
                    // no_photo drawable when the stored URL is null, empty or "null".
                    holder.replyImage.setVisibility( View.VISIBLE );

                    String myProfilePhotoURL = Utils.getProfilePhotoURL( context );

                    if (myProfilePhotoURL != null && myProfilePhotoURL.equals( "" ) == false && myProfilePhotoURL.equals( "null" ) == false) {
                        Picasso.with( context ).load( "http://media.example/files/"+myProfilePhotoURL)
                                .transform( new CircleTransform() )
                                .into( holder.replyImage );
                    }
                    else {
                        Picasso.with( context ).load( R.drawable.no_photo )
                                .transform( new CircleTransform() )
                                .into( holder.replyImage );
                    }

                    dateFormattedPrefix = context.getResources().getString( R.string.you ) + ", ";
                }
            }

            // Type 1 shows the message text. Types 2, 3 and 4 show a bold image, location or GIF
            // label. Type 0 shows a light gray prompt to start a conversation. Any other value
            // leaves the text empty.
            if (conversation.getMessageType() == 1) {
                holder.lastMessage.setText( conversation.getLastMessage() );
            }
            else if (conversation.getMessageType() == 2) {
                holder.lastMessage.setText( context.getString( R.string.image ) );
                holder.lastMessage.setTypeface( Utils.getCustomFontBold(context) );
            }
            else if (conversation.getMessageType() == 3) {
                holder.lastMessage.setText( context.getString( R.string.location ) );
                holder.lastMessage.setTypeface( Utils.getCustomFontBold(context) );
            }
            else if (conversation.getMessageType() == 4) {
                holder.lastMessage.setText( context.getString( R.string.gif_uppercase ) );
                holder.lastMessage.setTypeface( Utils.getCustomFontBold(context) );
            }
            else if (conversation.getMessageType() == 0) {
                holder.lastMessage.setText( context.getResources().getString( R.string.tap_to_start_a_conversation ) );
                holder.lastMessage.setTextColor( context.getResources().getColor( R.color.lightGray ) );
            }

            String profilePhotoURLString = conversation.getProfilePhotoURL();

            // Null is turned into an empty string so the check below needs no null test. Empty or
            // "null" loads the no_photo drawable.
            if (profilePhotoURLString == null) profilePhotoURLString = "";

            if (profilePhotoURLString.equals("") == false && profilePhotoURLString.equals("null") == false) {
                Picasso.with( context ).load( "http://media.example/files/" + profilePhotoURLString)
                        .fit()
                        .transform( new CircleTransform() )
                        .into( holder.profilePhoto );
            }
            else {
                Picasso.with( context ).load( R.drawable.no_photo )
                        .fit()
                        .transform( new CircleTransform() )
                        .into( holder.profilePhoto );
            }

            if (conversation.isHasNewMessages()) {
                holder.newMessageCircleView.setVisibility( View.VISIBLE );
                holder.date.setTextColor( context.getResources().getColor( R.color.colorPrimary ) );
                // Type 0 keeps its light gray prompt color. Other types are dark gray when unread
                // and gray otherwise.
                if (conversation.getMessageType() != 0) {
                    holder.lastMessage.setTextColor( context.getResources().getColor( R.color.darkGray ) );
                }
                dateFormattedPrefix = context.getResources().getString( R.string.new_capital ) + ", ";
            }
            else {
                holder.newMessageCircleView.setVisibility( View.GONE );
                if (conversation.getMessageType() != 0) {
                    holder.lastMessage.setTextColor( context.getResources().getColor( R.color.gray ) );
                }
            }

            if (conversation.getDate() != null) {
                // A conversation's own offset takes precedence over the shared timeZoneDifference
                // when its date is formatted.
                if (conversation.isHasCustomTimeZoneDifference()) {
                    String dateToWrite = dateFormattedPrefix + Utils.dateFormatter( context, conversation.getDate(), conversation.getCustomTimeZoneDifference() );
                    holder.date.setText( dateToWrite );
                }
                else {
                    String dateToWrite = dateFormattedPrefix + Utils.dateFormatter( context, conversation.getDate(), timeZoneDifference );
                    holder.date.setText( dateToWrite );
                }
            }

        }
        catch (Exception e) {
            // Any failure while binding is only logged, and the row stays partly filled.
            Log.e( "Error", "" + e.getMessage() );
        }

    }

    /**
     * Finds the first conversation whose user id string equals the decimal text of receiverId, so
     * 42 matches "42" but not "042". It moves that conversation to the front and returns it, or
     * returns null for a null, empty or non-matching list. The move shifts every row that came
     * before it down by one.
     */
    public static UserConversation getConversationByReceiverId(int receiverId) {
        if (conversationsList != null && conversationsList.size() != 0) {
            for (int i=0; i<conversationsList.size(); i++) {
                if (conversationsList.get( i ).getUserId().equals( Integer.toString( receiverId ) )) {
                    UserConversation userConversation = conversationsList.get( i );
                    conversationsList.remove( userConversation ); // Remove conversation from list
                    conversationsList.add( 0, userConversation ); // Add conversation as the first item in the list
                    return conversationsList.get( 0 );
                }
            }
        }

        return null;
    }

    public static int getConversationPositionByReceiverId(int receiverId) {
        // Stays -1 when nothing matches; the first match wins.
        int pos = -1;

        if (conversationsList.size() != 0) {
            for (int i=0; i<conversationsList.size(); i++) {
                if (conversationsList.get( i ).getUserId().equals( Integer.toString( receiverId ) )) {
                    pos = i;
                    break;
                }
            }
        }

        return pos;
    }

    /**
     * Only the first match is removed. The removal inside the for-each is followed at once by
     * break, so the iterator never advances over the changed list, which would throw
     * ConcurrentModificationException.
     */
    public static void deleteConversationByReceiverUserId(String receiverUserId) {
        if (conversationsList != null && conversationsList.size() > 0) {
            for (UserConversation userConversation : conversationsList) {
                if (userConversation.getUserId().equals( receiverUserId )) {
                    conversationsList.remove( userConversation );
                    break;
                }
            }
        }
    }

    /**
     * Appends to the shared static list, so the items also reach every other user of it, then
     * redraws all rows.
     */
    public void addItems(List<UserConversation> list) {
        conversationsList.addAll( list );
        notifyDataSetChanged();
    }

    /**
     * Returns true as soon as one conversation has new messages, and false for a null or empty
     * list.
     */
    public static boolean hasNewMessages() {
        boolean hasNewMessages = false;

        if (conversationsList != null) {
            for (int i=0; i<conversationsList.size(); i++) {
                UserConversation userConversation = conversationsList.get( i );
                if (userConversation.isHasNewMessages()) {
                    hasNewMessages = true;
                    break;
                }
            }
        }

        return hasNewMessages;
    }

    /**
     * Reorders the shared list in place by date string, greatest first.
     */
    public static void sortConversationsByDate() {
        Collections.sort( conversationsList, new Comparator<UserConversation>() {
            @Override
            public int compare(UserConversation conv1, UserConversation conv2) {
                String conv1Date, conv2Date;

                if (conv1.isHasCustomTimeZoneDifference()) {
                    // A conversation with its own offset has its date shifted before comparing.
                    // With a shared offset of 2 and a custom offset of 5, (2 - 5) * -1 = 3 hours
                    // are added, which puts both dates on the shared offset.
                    int timeZoneDiff = (timeZoneDifference - conv1.getCustomTimeZoneDifference()) * -1;
                    conv1Date = Utils.addHoursToDateString( conv1.getDate(), timeZoneDiff );
                }
                else {
                    conv1Date = conv1.getDate();
                }

                if (conv2.isHasCustomTimeZoneDifference()) {
                    int timeZoneDiff = (timeZoneDifference - conv2.getCustomTimeZoneDifference()) * -1;
                    conv2Date = Utils.addHoursToDateString( conv2.getDate(), timeZoneDiff );
                }
                else {
                    conv2Date = conv2.getDate();
                }

                // Dates are compared as text, ignoring case, so the order follows characters, not
                // parsed times.
                return conv1Date.compareToIgnoreCase( conv2Date );
            }
        } );

        // The sort is ascending, so reversing it puts the greatest date string first.
        Collections.reverse(conversationsList);
    }

    public static void clearConversationsList() {
        // Replaces the reference instead of clearing it. A list a caller passed in earlier keeps
        // its items, while the adapter, which reads the static field, sees an empty list.
        conversationsList = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        return conversationsList.size();
    }

    /**
     * Returns the shared list itself, so changes made by the caller reach the adapter.
     */
    public static List<UserConversation> getConversationsList() {
        return conversationsList;
    }

    public static void setConversationsList(List<UserConversation> conversationsList) {
        ConversationAdapter.conversationsList = conversationsList;
    }

    public static int getTimeZoneDifference() {
        return timeZoneDifference;
    }

}
