/*
 * Connects the six views of one nearby-user row to the fields of a
 * NearbyUsersAdapter.MyViewHolder, and disconnects them later. The constructor finds each required
 * view by id inside the source view and stores it in the holder. unbind nulls the same fields. It
 * works only once: a second call throws IllegalStateException.
 */
package com.talnofen.vanilla.adapters;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talnofen.vanilla.R;
import com.talnofen.vanilla.views.SquareImageView;

public class NearbyUsersAdapter$MyViewHolder_ViewBinding implements Unbinder {
  /**
   * Set from construction until unbind. Null means the bindings have been cleared.
   */
  private NearbyUsersAdapter.MyViewHolder target;

  @UiThread
  public NearbyUsersAdapter$MyViewHolder_ViewBinding(NearbyUsersAdapter.MyViewHolder target,
      View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing or the view has a different type. The
    // quoted field name appears in that error.
    target.nearbyUserContainer = Utils.findRequiredViewAsType(source, R.id.nearbyUserContainer, "field 'nearbyUserContainer'", RelativeLayout.class);
    target.username = Utils.findRequiredViewAsType(source, R.id.usernameTextView, "field 'username'", TextView.class);
    target.distance = Utils.findRequiredViewAsType(source, R.id.distanceTextView, "field 'distance'", TextView.class);
    target.info = Utils.findRequiredViewAsType(source, R.id.infoTextView, "field 'info'", TextView.class);
    target.profilePhoto = Utils.findRequiredViewAsType(source, R.id.profilePhotoImageView, "field 'profilePhoto'", SquareImageView.class);
    target.onlineIcon = Utils.findRequiredViewAsType(source, R.id.onlineIcon, "field 'onlineIcon'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    NearbyUsersAdapter.MyViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields are nulled, so a repeated unbind fails the check above.
    this.target = null;

    target.nearbyUserContainer = null;
    target.username = null;
    target.distance = null;
    target.info = null;
    target.profilePhoto = null;
    target.onlineIcon = null;
  }
}
