/*
 * Connects UserConversationActivity to the views in its layout and later breaks that link. The
 * constructor looks up each view by id under a root view, checks it against the expected class and
 * writes it straight into a field of the activity, so those fields must be reachable from this
 * package. unbind reverses this: it drops the activity reference first and then nulls every field
 * the constructor set. It may run only once per instance.
 */
package com.talnofen.vanilla.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talnofen.vanilla.R;
import com.talnofen.vanilla.views.SquareImageView;

public class UserConversationActivity_ViewBinding implements Unbinder {
  /**
   * Activity whose fields are filled in; it becomes null after unbind, which is how a second
   * unbind call is detected.
   */
  private UserConversationActivity target;

  @UiThread
  public UserConversationActivity_ViewBinding(UserConversationActivity target) {
    // Searches from the window's decor view, so the activity's content view must be set before
    // this runs, or the lookups below find no views and throw.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public UserConversationActivity_ViewBinding(UserConversationActivity target, View source) {
    // Stored before any lookup so that unbind has an instance to clear; if a lookup throws,
    // construction stops and the fields after it stay unset.
    this.target = target;

    // Throws IllegalStateException if the root has no view with this id or the view is not of the
    // given class; the quoted text names the field in that message.
    target.adViewContainer = Utils.findRequiredViewAsType(source, R.id.adViewContainer, "field 'adViewContainer'", RelativeLayout.class);
    target.sendMessageButton = Utils.findRequiredViewAsType(source, R.id.sendMessageButton, "field 'sendMessageButton'", ImageButton.class);
    target.receiverUserUsernameTextView = Utils.findRequiredViewAsType(source, R.id.receiverUserUsernameTextView, "field 'receiverUserUsernameTextView'", TextView.class);
    target.receiverUserProfilePhotoImageView = Utils.findRequiredViewAsType(source, R.id.receiverUserProfilePhotoImageView, "field 'receiverUserProfilePhotoImageView'", ImageView.class);
    target.conversationRecyclerView = Utils.findRequiredViewAsType(source, R.id.conversationRecyclerView, "field 'conversationRecyclerView'", RecyclerView.class);
    target.messageEditText = Utils.findRequiredViewAsType(source, R.id.messageEditText, "field 'messageEditText'", EditText.class);
    target.videoCallImageButton = Utils.findRequiredViewAsType(source, R.id.videoCallImageButton, "field 'videoCallImageButton'", ImageButton.class);
    target.attachmentImageButton = Utils.findRequiredViewAsType(source, R.id.attachmentImageButton, "field 'attachmentImageButton'", ImageButton.class);
    target.menuImageButton = Utils.findRequiredViewAsType(source, R.id.menuImageButton, "field 'menuImageButton'", ImageButton.class);
    target.gifButton = Utils.findRequiredViewAsType(source, R.id.gifButton, "field 'gifButton'", ImageButton.class);
    target.backImageButton = Utils.findRequiredViewAsType(source, R.id.backImageButton, "field 'backImageButton'", ImageButton.class);
    target.newConversationRelLay = Utils.findRequiredViewAsType(source, R.id.newConversationRelLay, "field 'newConversationRelLay'", RelativeLayout.class);
    // Bound as the app's own SquareImageView type, so the layout must use that class for this id
    // or the lookup fails.
    target.userProfilePhotoBigCircleImageView = Utils.findRequiredViewAsType(source, R.id.userProfilePhotoBigCircleImageView, "field 'userProfilePhotoBigCircleImageView'", SquareImageView.class);
    target.loadingProgressBar = Utils.findRequiredViewAsType(source, R.id.loadingProgressBar, "field 'loadingProgressBar'", ProgressBar.class);
    target.conversationAppBarLayout = Utils.findRequiredViewAsType(source, R.id.conversationAppBarLayout, "field 'conversationAppBarLayout'", AppBarLayout.class);
    target.conversationNotApprovedView = Utils.findRequiredViewAsType(source, R.id.conversationNotApprovedView, "field 'conversationNotApprovedView'", RelativeLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    UserConversationActivity target = this.target;
    // The first call nulls target, so a second call fails here instead of writing into an activity
    // that was already released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Dropping the reference means this object no longer keeps the activity reachable.
    this.target = null;

    // Each view field goes back to null, so the activity holds no views after unbinding and any
    // code that reads these fields later gets null.
    target.adViewContainer = null;
    target.sendMessageButton = null;
    target.receiverUserUsernameTextView = null;
    target.receiverUserProfilePhotoImageView = null;
    target.conversationRecyclerView = null;
    target.messageEditText = null;
    target.videoCallImageButton = null;
    target.attachmentImageButton = null;
    target.menuImageButton = null;
    target.gifButton = null;
    target.backImageButton = null;
    target.newConversationRelLay = null;
    target.userProfilePhotoBigCircleImageView = null;
    target.loadingProgressBar = null;
    target.conversationAppBarLayout = null;
    target.conversationNotApprovedView = null;
  }
}
