/*
 * Renders a chat conversation in a RecyclerView. Each message gets one of eight row layouts,
 * chosen by whether its sender id equals the stored user id and by its message type: text, image,
 * location or GIF. getItemViewType caches its result in the type field, and onCreateViewHolder and
 * the MyViewHolder constructor read that field instead of the viewType argument, so they rely on
 * getItemViewType having just run for the same item. onBindViewHolder fills the row, works out
 * image expiry from the message date shifted by an hour offset, and uses the next message to
 * decide whether to show the sender avatar and the date. Rows are marked non-recyclable, and
 * location rows drive their MapView lifecycle by hand until onViewDetachedFromWindow pauses and
 * destroys it.
 */
package com.talnofen.vanilla.adapters;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.stfalcon.frescoimageviewer.ImageViewer;
import com.talnofen.vanilla.R;
import com.talnofen.vanilla.activities.UserConversationActivity;
import com.talnofen.vanilla.fragments.MapViewFragment;
import com.talnofen.vanilla.models.Message;
import com.talnofen.vanilla.models.User;
import com.talnofen.vanilla.utils.Constants;
import com.talnofen.vanilla.utils.Utils;
import com.talnofen.vanilla.views.CircleProgressBarDrawable;
import com.talnofen.vanilla.views.ImageOverlayView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.joda.time.Duration;

public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MyViewHolder> {

    /**
     * View types 1 to 4 are outgoing rows and 5 to 8 are incoming rows, each in the order text,
     * image, location, GIF.
     */
    private static final int MESSAGE_TYPE_OUTGOING_TEXT = 1, MESSAGE_TYPE_OUTGOING_IMAGE = 2;
    private static final int MESSAGE_TYPE_OUTGOING_LOCATION = 3, MESSAGE_TYPE_OUTGOING_GIF = 4;

    private static final int MESSAGE_TYPE_INCOMING_TEXT = 5, MESSAGE_TYPE_INCOMING_IMAGE = 6;
    private static final int MESSAGE_TYPE_INCOMING_LOCATION = 7, MESSAGE_TYPE_INCOMING_GIF = 8;

    public List<Message> messagesList;

    private Context context;
    private Activity activity;
    private User receiverUser;
    private String myProfilePhotoURL;
    /**
     * Holds the last view type computed by getItemViewType, which onCreateViewHolder and the
     * holder constructor read to pick the layout and its views.
     */
    private int type;
    private int userId;
    /**
     * Hours added to parsed message dates when a message has no custom offset of its own.
     */
    public int timeZoneDifferenceBetweenServer;

    public MessageAdapter(Activity activity, List<Message> messagesList, User receiverUser,
                          int timeZoneDifferenceBetweenServer, Context context) {
        this.messagesList = messagesList;
        this.activity = activity;
        this.context = context;
        this.receiverUser = receiverUser;
        this.timeZoneDifferenceBetweenServer = timeZoneDifferenceBetweenServer;
        // The own user id and profile photo URL are read once here and cached for the adapter's
        // lifetime.
        userId = Utils.getUserId(context);
        myProfilePhotoURL = Utils.getProfilePhotoURL(context);
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView date, message;
        private SimpleDraweeView senderMessageImageView, simpleMediaImage;
        private RelativeLayout messageRootView, messageFrameLayout, locationParentView;
        private RelativeLayout photoRemainingTimeRelLay;
        private TextView photoRemainingTimeTextView;
        private ImageView gifImageView;
        private MapView locationPreview;

        /**
         * Looks up only the views that exist in the layout for the cached type, and every other
         * field stays null, so bind code may touch only the fields that match the message type.
         */
        public MyViewHolder(View view) {
            super(view);
            messageRootView = view.findViewById(R.id.messageRootView);
            date = view.findViewById(R.id.dateTextView);

            // The avatar is looked up only for incoming types, so it stays null on outgoing rows.
            if (type == MESSAGE_TYPE_INCOMING_TEXT || type == MESSAGE_TYPE_INCOMING_IMAGE ||
                    type == MESSAGE_TYPE_INCOMING_LOCATION || type == MESSAGE_TYPE_INCOMING_GIF) {
                //Sender message photo ImageView
                senderMessageImageView = view.findViewById(R.id.senderMessageImageView);
            }

            //Outgoing/ingoing: Check if TEXT
            if (type == MESSAGE_TYPE_OUTGOING_TEXT || type == MESSAGE_TYPE_INCOMING_TEXT) {
                //Message background layout
                messageFrameLayout = view.findViewById(R.id.messageFrameLayout);

                //Message TextView
                message = view.findViewById(R.id.messageTextView);
            }
            //Outgoing/ingoing: Check if IMAGE
            else if (type == MESSAGE_TYPE_OUTGOING_IMAGE || type == MESSAGE_TYPE_INCOMING_IMAGE) {
                simpleMediaImage = view.findViewById(R.id.simpleMediaImage);
                photoRemainingTimeRelLay = view.findViewById(R.id.photoRemainingTimeRelLay);
                photoRemainingTimeTextView = view.findViewById(R.id.photoRemainingTimeTextView);
            }
            //Outgoing/ingoing: Check if GIF
            else if (type == MESSAGE_TYPE_OUTGOING_GIF || type == MESSAGE_TYPE_INCOMING_GIF) {
                gifImageView = view.findViewById(R.id.gifImageView);
            }

            //Outgoing/ingoing: Check if LOCATION
            else if (type == MESSAGE_TYPE_OUTGOING_LOCATION || type == MESSAGE_TYPE_INCOMING_LOCATION) {
                locationParentView = view.findViewById(R.id.locationParentView);
                locationPreview = view.findViewById(R.id.locationPreview);
            }
        }
    }

    /**
     * Translates the message type (1 text, 2 image, 3 location, 4 GIF) into a side-specific view
     * type and caches it in type. Any other message type gets the text view type, whose row shows
     * it as unknown.
     */
    @Override
    public int getItemViewType(int position) {
        Message message = messagesList.get(position);
        //Outgoing messages
        if (message.getUserId().equals(String.valueOf(userId))) {
            switch (message.getMessageType()) {
                case 1:
                default:
                    type = MESSAGE_TYPE_OUTGOING_TEXT;
                    break;

                case 2:
                    type = MESSAGE_TYPE_OUTGOING_IMAGE;
                    break;

                case 3:
                    type = MESSAGE_TYPE_OUTGOING_LOCATION;
                    break;

                case 4:
                    type = MESSAGE_TYPE_OUTGOING_GIF;
                    break;
            }
        }
        //Incoming messages
        else {
            switch (message.getMessageType()) {
                case 1:
                default:
                    type = MESSAGE_TYPE_INCOMING_TEXT;
                    break;

                case 2:
                    type = MESSAGE_TYPE_INCOMING_IMAGE;
                    break;

                case 3:
                    type = MESSAGE_TYPE_INCOMING_LOCATION;
                    break;

                case 4:
                    type = MESSAGE_TYPE_INCOMING_GIF;
                    break;
            }
        }
        return type;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes when items are inserted above it.
        return position;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = null;
        // Switches on the cached type rather than viewType; the two agree because getItemViewType
        // stores each value it returns in type.
        switch (type) {
            case MESSAGE_TYPE_OUTGOING_TEXT:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.message_outgoing_type_text_layout, parent, false);
                break;

            case MESSAGE_TYPE_OUTGOING_IMAGE:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.message_outgoing_type_image_layout, parent, false);
                break;

            case MESSAGE_TYPE_OUTGOING_LOCATION:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.message_outgoing_type_location_layout, parent, false);
                break;

            case MESSAGE_TYPE_OUTGOING_GIF:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.message_outgoing_type_gif_layout, parent, false);
                break;

            case MESSAGE_TYPE_INCOMING_TEXT:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.message_incoming_type_text_layout, parent, false);
                break;

            case MESSAGE_TYPE_INCOMING_IMAGE:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.message_incoming_type_image_layout, parent, false);
                break;

            case MESSAGE_TYPE_INCOMING_LOCATION:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.message_incoming_type_location_layout, parent, false);
                break;

            case MESSAGE_TYPE_INCOMING_GIF:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.message_incoming_type_gif_layout, parent, false);
                break;
        }
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // Holders are kept out of the reuse pool, so later steps can remove the avatar or hide the
        // date without any code that restores them.
        holder.setIsRecyclable(false);
        final Message message = messagesList.get(position);
        final boolean isFromMe = message.getUserId().equals(String.valueOf(userId));

        // Writes the photo URL into the message model itself. Own messages get the cached own URL
        // and others get the receiver's; an incoming message keeps its existing URL when
        // receiverUser is null.
        if (isFromMe)
            message.setProfilePhotoURL(myProfilePhotoURL);
        else if (receiverUser != null)
            message.setProfilePhotoURL(receiverUser.getProfilePhotoURL());

        final int timeZoneDifference;
        // A per-message offset overrides the adapter-wide one, and the chosen value feeds the
        // expiry check, the remaining-time label and the date text.
        if (message.isHasCustomTimeZone())
            timeZoneDifference = message.getCustomTimeZoneDifference();
        else
            timeZoneDifference = timeZoneDifferenceBetweenServer;
        float scale = context.getResources().getDisplayMetrics().density;
        // One dp in pixels, rounded: with density 2.75, 2.75 + 0.5 = 3.25 truncates to 3, so the
        // 71 dp height below becomes 213 px.
        final int pixels = (int) (1 * scale + 0.5f);
        //Outgoing/Incoming normal messages (Simple Text)
        if (message.getMessageType() == 1) {
            holder.message.setText(message.getMessage());
        }
        //Outgoing/Incoming photo messages
        else if (message.getMessageType() == 2) {
            // A lifetime of 0 means none was set, so the default maximum hours from Constants is
            // stored on the message.
            if (message.getMediaLifetime() == 0)
                message.setMediaLifetime(Constants.Companion.getMEDIA_IMAGE_MAX_HOURS());
            // SET TIME LIMIT THAT HANDLES IF THE MEDIA SHOULD NOT BE LOADED
            boolean olderThanMaxHours;
            if (
                    !message.getMediaImageURL().equals("uploading"))// IT MEANS that image has been uploaded correctly to the server
            {
                // IF THE IMAGE IS WITHIN MAX_TIME LIMIT ALLOW TO VIEW IT
                Date startDate = null;
                try {
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    // Parses with the default locale and time zone; a parse failure is printed and
                    // leaves startDate null.
                    startDate = format.parse(message.getDate());
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // A date that does not parse gives no age, and the image is not treated as expired.
                if (startDate != null) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(startDate);
                    // Shifts the parsed time by the offset, then measures the age to now in whole
                    // hours. Example: parsed 10:00 with offset +3 gives 13:00; at 14:59
                    // getStandardHours yields 1, so with a 24-hour lifetime the image stays
                    // visible until 24 whole hours have passed.
                    calendar.add(Calendar.HOUR, timeZoneDifference);
                    startDate = calendar.getTime();

                    Date endDate = new Date();
                    Duration duration = new Duration(startDate.getTime(), endDate.getTime());
                    olderThanMaxHours = duration.getStandardHours() >= message.getMediaLifetime();
                } else
                    olderThanMaxHours = false;
            } else // IT MEANS THAT IMAGE HASN'T BEEN UPLOADED TO THE SERVER AND IN PROCESS OF UPLOADING
                olderThanMaxHours = false;// ALLOW TO SHOW IT

            holder.simpleMediaImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the full-screen viewer only for uploaded, unexpired images, using the
                    // olderThanMaxHours value computed at bind time.
                    if (
                            !message.getMediaImageURL().equals("uploading")
                                    && !olderThanMaxHours) {
                        ArrayList<String> images = new ArrayList<>();
                        // The viewer gets the stored file name appended to the same media base URL
                        // used for the thumbnail.
                        images.add("http://media.example/files/" + message.getMediaImageURL());

                        ImageOverlayView overlayView = new ImageOverlayView(context);

                        String sender;
                        // Compares ids as integers here, unlike the string comparison used for
                        // isFromMe; a sender other than the current user is shown by username,
                        // otherwise by the "you" string.
                        if (Integer.parseInt(message.getUserId()) != Utils.getUserId(context)) {
                            sender = message.getUsername();
                        } else {
                            sender = context.getResources().getString(R.string.you);
                        }

                        String messageDateString = Utils.dateFormatter(context, message.getDate(),
                                timeZoneDifference);

                        overlayView.setSender(sender);
                        overlayView.setDate(messageDateString);

                        new ImageViewer.Builder<>(context, images)
                                .setOverlayView(overlayView)
                                .setStartPosition(0)
                                .show();
                    }
                }
            });
            //Fresco image
            if (!message.getMediaImageURL().equals("uploading")) {
                if (olderThanMaxHours) {
                    // Expired images get a fixed 71 dp height and the expired_image resource
                    // instead of the remote file.
                    holder.simpleMediaImage.getLayoutParams().height = 71 * pixels;

                    // A res scheme URI with the resource id as its path lets Fresco load a local
                    // drawable through the same setImageURI call.
                    Uri uri = new Uri.Builder()
                            .scheme("res")
                            .path(String.valueOf(R.drawable.expired_image))
                            .build();
                    holder.simpleMediaImage.setImageURI(uri);
                } else {
                    // SETS THE DRAWABLE OF PROGRESSBAR
                    GenericDraweeHierarchy hierarchy = holder.simpleMediaImage.getHierarchy();
                    // Images still loading show the circular progress drawable until Fresco
                    // finishes.
                    hierarchy.setProgressBarImage(new CircleProgressBarDrawable());

                    Uri uri = Uri.parse("http://media.example/files/" + message.getMediaImageURL());
                    holder.simpleMediaImage.setImageURI(uri);
                }

                // The remaining-time label appears for every uploaded image, expired or not, and
                // Utils builds it from the date, the offset and the lifetime.
                holder.photoRemainingTimeRelLay.setVisibility(View.VISIBLE);
                holder.photoRemainingTimeTextView.setText(Utils.findRemainingTime(context, message.getDate(),
                        timeZoneDifference, message.getMediaLifetime()));
            } else {
                // While an image is uploading, only own messages that still hold the image bytes
                // get the uploading placeholder; otherwise the image view keeps what the layout
                // shows.
                if (isFromMe && message.getMediaImageByteArray() != null) {
                    Uri uri = new Uri.Builder()
                            .scheme("res")
                            .path(String.valueOf(R.drawable.uploading_image))
                            .build();
                    holder.simpleMediaImage.setImageURI(uri);
                }
            }
        }
        //Outgoing/Incoming location messages
        else if (message.getMessageType() == 3) {
            // The preview does not take clicks; taps are handled by locationParentView below, and
            // all map gestures are turned off once the map is ready.
            holder.locationPreview.setClickable(false);
            // The MapView is not hosted in a fragment, so its lifecycle is driven by hand.
            // onCreate and onResume must run before getMapAsync for the map to render, and
            // onViewDetachedFromWindow pauses and destroys it.
            holder.locationPreview.onCreate(null);
            holder.locationPreview.onResume();
            holder.locationPreview.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    // Initializes the Maps API so that CameraUpdateFactory can be used in this
                    // callback.
                    MapsInitializer.initialize(context);

                    if (googleMap != null) {
                        LatLng latLng;
                        latLng = new LatLng(message.getLatitude(), message.getLongitude());
                        googleMap.getUiSettings().setZoomControlsEnabled(false);
                        googleMap.getUiSettings().setMapToolbarEnabled(false);
                        googleMap.getUiSettings().setAllGesturesEnabled(false);
                        // The marker and the camera both use the message coordinates, and
                        // newLatLng keeps the map's current zoom.
                        googleMap.addMarker(new MarkerOptions().position(latLng));
                        googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
                    }
                }
            });

            //Set listener
            holder.locationParentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // The view is disabled for 1500 ms after a tap, so a quick second tap cannot
                    // open another map dialog.
                    view.setEnabled(false);
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            view.setEnabled(true);
                        }
                    }, 1500);
                    // Shows MapViewFragment full screen with "intent_case" 2 and the coordinates.
                    // The casts require context to be a FragmentActivity, and
                    // executePendingTransactions makes the dialog show at once.
                    MapViewFragment mapDialogFragment = new MapViewFragment();
                    Bundle args = new Bundle();
                    args.putInt("intent_case", 2);
                    args.putDouble("latitude", message.getLatitude());
                    args.putDouble("longitude", message.getLongitude());
                    mapDialogFragment.setArguments(args);
                    mapDialogFragment.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                    mapDialogFragment.show(((FragmentActivity) context).getSupportFragmentManager(), "map_dialog");
                    ((FragmentActivity) context).getSupportFragmentManager().executePendingTransactions();
                }
            });
        }
        //Outgoing/Ingoing gif messages
        else if (message.getMessageType() == 4) {
            // A missing GIF URL is replaced with empty strings in the model, so Glide and
            // previewGif receive "" rather than null.
            if (message.getGifURL() == null) {
                message.setGifURL("");
                message.setGifOriginalURL("");
                message.setGifOriginalMp4URL("");
            }

            // Any exception from Glide here is logged, and the row is left without a GIF.
            try {
                Glide.with(context).asGif().load(message.getGifURL()).into(holder.gifImageView);
            }  catch (Exception ex) {
                Log.e("Error GIF", "" + ex.getMessage());
            }
            holder.gifImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((UserConversationActivity) activity).previewGif(activity, context, message.getGifOriginalURL());
                }
            });
        } else // Unknown message type
        {
            // Unknown types were given a text layout by getItemViewType, so holder.message exists
            // here.
            holder.message.setText(context.getResources().getString(R.string.unknown));
        }

        // For incoming messages the avatar is set when the next message is from the current user
        // or there is no next message, so it marks the last message of each incoming run.
        if (!isFromMe) {
            final Message nextMessage;
            // size >= position + 2 means a following item exists: with 5 items, position 3 has a
            // next item and position 4 does not.
            if (messagesList.size() >= position + 2)
                nextMessage = messagesList.get(position + 1);
            else
                nextMessage = null;

            if (nextMessage != null) {
                final boolean isNextMessageFromMe = nextMessage.getUserId().equals(String.valueOf(userId));

                if (isNextMessageFromMe) {
                    //Set profile image
                    if (message.getProfilePhotoURL() != null) {
                        // An empty URL and the text "null" both count as no photo and get the
                        // no_photo placeholder, as a null URL does.
                        if (!message.getProfilePhotoURL().equals("")
                                && !message.getProfilePhotoURL().equals("null")) {
                            Uri uri = Uri.parse("http://media.example/files/" +
                                    message.getProfilePhotoURL());
                            holder.senderMessageImageView.setImageURI(uri);
                        }
                        //set placeholder
                        else {
                            Uri uri = new Uri.Builder()
                                    .scheme("res")
                                    .path(String.valueOf(R.drawable.no_photo))
                                    .build();
                            holder.senderMessageImageView.setImageURI(uri);
                        }
                    } else {
                        //set placeholder
                        Uri uri = new Uri.Builder()
                                .scheme("res")
                                .path(String.valueOf(R.drawable.no_photo))
                                .build();
                        holder.senderMessageImageView.setImageURI(uri);
                    }

                    holder.senderMessageImageView.setVisibility(View.VISIBLE);

                    //Set to open up chosen user's profile

                    holder.senderMessageImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            try {
                                // A tap opens the sender's profile through Utils.getUserProfile; a
                                // user id that parseInt rejects is only logged.
                                Utils.getUserProfile(null, context, Integer.parseInt(message.getUserId()),
                                        null, true);
                            } catch (Exception e) {
                                Log.e("ERROR", "PARSE ERROR");
                            }
                        }
                    });
                }
                // When the next message is also not from the current user, the avatar view is
                // removed from its parent. At position 0 the removal is skipped and the avatar
                // stays as inflated, with no image set.
                if (position > 0) {
                    if (!isNextMessageFromMe) {
                        if (holder.senderMessageImageView.getParent() != null) {
                            ((ViewGroup) holder.senderMessageImageView.getParent()).removeView(holder.senderMessageImageView);
                        }
                    }
                }
            } else {
                //Set profile image
                if (message.getProfilePhotoURL() != null) {
                    if (!message.getProfilePhotoURL().equals("")
                            && !message.getProfilePhotoURL().equals("null")) {
                        Uri uri = Uri.parse("http://media.example/files/" +
                                message.getProfilePhotoURL());
                        holder.senderMessageImageView.setImageURI(uri);
                    }
                    //set placeholder
                    else {
                        Uri uri = new Uri.Builder()
                                .scheme("res")
                                .path(String.valueOf(R.drawable.no_photo))
                                .build();
                        holder.senderMessageImageView.setImageURI(uri);
                    }
                } else {
                    //set placeholder
                    Uri uri = new Uri.Builder()
                            .scheme("res")
                            .path(String.valueOf(R.drawable.no_photo))
                            .build();
                    holder.senderMessageImageView.setImageURI(uri);
                }

                holder.senderMessageImageView.setVisibility(View.VISIBLE);

                //Set to open up chosen user's profile

                holder.senderMessageImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        try {
                            Utils.getUserProfile(null, context, Integer.parseInt
                                            (message.getUserId()), null,
                                    true);
                        } catch (Exception e) {
                            Log.e("ERROR", "PARSE ERROR");
                        }
                    }
                });
            }
        }

        //Display date unless the next message is from the same user
        boolean isDateEligibleForDisplay = true;
        // The date shows only on the last message of a run by one sender, and the final item
        // always qualifies.
        if (messagesList.size() > position + 1) {
            if (message.getUserId().equals(messagesList.get(position + 1).getUserId()))
                isDateEligibleForDisplay = false;
        }

        if (isDateEligibleForDisplay) {
            // A null, empty or "null" date shows the unknown string instead of a formatted date.
            if (message.getDate() != null &&
                    !message.getDate().equals("") && !message.getDate().equals("null")) {
                String formattedMessageDateString = Utils.dateFormatter(context, message.getDate(),
                        timeZoneDifference);

                if (!message.getDate().equals("") && !message.getDate().equals("null"))
                    holder.date.setText(formattedMessageDateString);
                else
                    holder.date.setText(context.getResources().getString(R.string.unknown));
            } else
                holder.date.setText(context.getResources().getString(R.string.unknown));
        } else
            holder.date.setVisibility(View.GONE);

        if (position == 0) {
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) holder.itemView
                    .getLayoutParams();
            // The first row gets a 10 dp top margin and keeps its other margins.
            params.setMargins(params.leftMargin, 10 * pixels, params.rightMargin, params.bottomMargin);
            holder.itemView.setLayoutParams(params);
        }
        // A failed message overrides the date area: it is made visible even if hidden above and
        // shows the failed text in the failedText color. Text rows are dimmed to 60% with gray
        // text, and image rows show sad_face_img; other types change only the date.
        if (message.isFailed()) {
            holder.date.setVisibility(View.VISIBLE);
            if (message.getMessageType() == 1) {
                holder.messageFrameLayout.setAlpha(0.6f);
                holder.message.setTextColor(context.getResources().getColor(R.color.gray));
            } else if (message.getMessageType() == 2) {
                Uri uri = new Uri.Builder()
                        .scheme("res")
                        .path(String.valueOf(R.drawable.sad_face_img))
                        .build();
                holder.simpleMediaImage.setImageURI(uri);
            }
            holder.date.setText(context.getResources().getString(R.string.failed));
            holder.date.setTextColor(context.getResources().getColor(R.color.failedText));
        }
        // Add 8dp bottom margin to the date of the last item in the chat list
        if (position == messagesList.size() - 1) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.date
                    .getLayoutParams();
            // The last item gets an 8 dp bottom margin on its date view; the cast needs the date's
            // layout params to be RelativeLayout params.
            params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, (pixels * 8));
            holder.date.setLayoutParams(params);
        }
    }

    /**
     * Rows are never recycled, so a row that leaves the list is not shown again and its map is
     * released here.
     */
    @Override
    public void onViewDetachedFromWindow(MyViewHolder holder) {
        // Only location holders have a MapView, so other rows are skipped.
        if (holder.locationPreview != null) {
            holder.locationPreview.onPause();
            holder.locationPreview.onDestroy();
        }
    }

    @Override
    public int getItemCount() {
        return messagesList.size();
    }

    public void setReceiverUser(User receiverUser) {
        // Changes the receiver used for incoming photo URLs; rows already bound are not refreshed
        // here.
        this.receiverUser = receiverUser;
    }
}
