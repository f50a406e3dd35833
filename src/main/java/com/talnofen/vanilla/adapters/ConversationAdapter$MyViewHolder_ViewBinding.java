/*
 * Binds the views of one conversation row to the fields of a ConversationAdapter.MyViewHolder, and
 * later releases them. The constructor looks up each view by id in the row and assigns it to the
 * holder. unbind clears the same fields and the stored holder, so it can succeed only once per
 * binding.
 */
package com.talnofen.vanilla.adapters;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talnofen.vanilla.R;

public class ConversationAdapter$MyViewHolder_ViewBinding implements Unbinder {
  private ConversationAdapter.MyViewHolder target;

  @UiThread
  public ConversationAdapter$MyViewHolder_ViewBinding(ConversationAdapter.MyViewHolder target,
      View source) {
    this.target = target;

    // Each lookup throws an exception naming the field if the id is missing from the row or the
    // view has another type. A layout change therefore fails here, not later as a null field.
    target.username = Utils.findRequiredViewAsType(source, R.id.usernameTextView, "field 'username'", TextView.class);
    target.date = Utils.findRequiredViewAsType(source, R.id.dateTextView, "field 'date'", TextView.class);
    target.distance = Utils.findRequiredViewAsType(source, R.id.distanceTextView, "field 'distance'", TextView.class);
    target.lastMessage = Utils.findRequiredViewAsType(source, R.id.lastMessageTextView, "field 'lastMessage'", TextView.class);
    target.profilePhoto = Utils.findRequiredViewAsType(source, R.id.profilePhotoImageView, "field 'profilePhoto'", ImageView.class);
    target.replyImage = Utils.findRequiredViewAsType(source, R.id.replyImageView, "field 'replyImage'", ImageView.class);
    // A plain lookup with no type check is used because this field is an ordinary View.
    target.newMessageCircleView = Utils.findRequiredView(source, R.id.newMessageCircleView, "field 'newMessageCircleView'");
  }

  @Override
  @CallSuper
  public void unbind() {
    ConversationAdapter.MyViewHolder target = this.target;
    // A second call finds target already null and throws, which stops a double unbind.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.username = null;
    target.date = null;
    target.distance = null;
    target.lastMessage = null;
    target.profilePhoto = null;
    target.replyImage = null;
    target.newMessageCircleView = null;
  }
}
