/*
 * Shows GIF thumbnails from a list inside a dialog and lets the user preview one and send it into
 * the current conversation. Tapping a thumbnail hides the keyboard, shows the dialog's preview
 * area with a progress bar, loads the full GIF there and points the dialog's send button at that
 * GIF. Pressing send posts it as a message of type 4 through UserConversationActivity and closes
 * the dialog. Every row shares the dialog, its views and the hosting activity.
 */
package com.talnofen.vanilla.adapters;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.talnofen.vanilla.R;
import com.talnofen.vanilla.activities.UserConversationActivity;
import com.talnofen.vanilla.models.Giphy;
import com.talnofen.vanilla.utils.Utils;

import java.util.List;

public class GiphyAdapter extends RecyclerView.Adapter<GiphyAdapter.MyViewHolder> {

    public List<Giphy> giphyAdapterList;
    private Context context;
    private Activity activity;
    /**
     * Holds the progress bar, preview and send button that each row's tap updates. It is set to
     * null once a GIF is sent.
     */
    private Dialog gifDialog;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private ImageView gifImageView;

        public MyViewHolder(View view) {
            super( view );

            gifImageView = view.findViewById( R.id.gifImageView );
        }
    }

    public GiphyAdapter(List<Giphy> giphyAdapterList, Activity _activity, Context _context, Dialog gifDialog) {
        this.giphyAdapterList = giphyAdapterList;
        this.activity = _activity;
        this.context = _context;
        this.gifDialog = gifDialog;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from( parent.getContext() ).inflate( R.layout.gif_object_layout, parent, false );

        return new MyViewHolder( itemView );
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        final Giphy giphy = giphyAdapterList.get( position );
        // Not recyclable, so each row keeps the click listener and image bound for its own GIF.
        holder.setIsRecyclable( false );

        try {
            holder.gifImageView.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Utils.hideKeyboard( activity, gifDialog.getCurrentFocus() );
                        final ProgressBar progressBar = gifDialog.findViewById( R.id.progressBar );
                        progressBar.setVisibility( View.VISIBLE );
                        Utils.fadeAnimation( gifDialog.findViewById( R.id.gifPreviewRelLay ), 0f, 1f, 150, View.VISIBLE );
                        RelativeLayout gifSendButton = gifDialog.findViewById( R.id.gifSendButton );
                        ImageView gifPreviewImageView = gifDialog.findViewById( R.id.gifPreviewImageView );

                        // The preview loads the original URL, while the thumbnail below loads
                        // getUrl.
                        Glide.with( context )
                                .asGif()
                                .load( giphy.getOriginalURL() )
                                .listener( new RequestListener<GifDrawable>() {
                                    @Override
                                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<GifDrawable> target, boolean isFirstResource) {
                                        // On failure the progress bar fades out over 150 ms and a
                                        // toast reports the error. Returning false in both
                                        // callbacks lets Glide go on with its own handling of the
                                        // target.
                                        Utils.fadeAnimation( progressBar, 1f, 0f, 150, View.GONE );
                                        Toast.makeText( context, context.getResources().getString( R.string.an_error_has_occured ), Toast.LENGTH_SHORT ).show();
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(GifDrawable resource, Object model, Target<GifDrawable> target, DataSource dataSource, boolean isFirstResource) {
                                        progressBar.setVisibility( View.GONE );
                                        return false;
                                    }
                                } )
                                .into( gifPreviewImageView );

                        // Each tap replaces the send button's listener, so the GIF sent is the one
                        // tapped last.
                        gifSendButton.setOnClickListener( new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The cast requires the host activity to be
                                // UserConversationActivity. The conversation and receiver ids come
                                // from its static fields.
                                UserConversationActivity userConversationActivity = (UserConversationActivity) activity;
                                // Passes the thumbnail URL, the original URL and the MP4 URL with
                                // message type 4, which ConversationAdapter shows as a GIF label.
                                userConversationActivity.sendMessagePost( activity, context, UserConversationActivity.conversationId, UserConversationActivity.receiverUserId, "", null, 0, null, giphy.getUrl(), giphy.getOriginalURL(), giphy.getOriginalMp4(), 4 );

                                // The dialog is dismissed and cleared at most once; the null check
                                // skips this on later presses.
                                if (gifDialog != null) {
                                    gifDialog.dismiss();
                                    gifDialog = null;
                                }
                            }
                        } );
                    }
                    catch (Exception e) {
                        Log.e( "Error", "" + e.getMessage() );
                    }
                }
            } );

            Glide.with( context )
                    .asGif()
                    .load( giphy.getUrl() )
                    .into( holder.gifImageView );
        }
        catch (Exception e) {
            Log.e( "Error", "" + e.getMessage() );
        }

    }

    /**
     * Refills the held list in place and redraws every row.
     */
    public void swap(List<Giphy> datas){
        giphyAdapterList.clear();
        giphyAdapterList.addAll( datas );
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return giphyAdapterList.size();
    }

}
