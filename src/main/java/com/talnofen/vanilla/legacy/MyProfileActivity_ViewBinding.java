/*
 * Connects MyProfileActivity's view fields and its back-button handler to the views of a layout.
 * The constructor looks up each id in the source view, casts it and stores it on the target.
 * unbind reverses this, nulling those fields and detaching the back-button listener, and it may
 * run only once per binding.
 */
package com.talnofen.vanilla.legacy;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.talnofen.vanilla.R;

public class MyProfileActivity_ViewBinding implements Unbinder {
  private MyProfileActivity target;

  private View view2131230776;

  @UiThread
  public MyProfileActivity_ViewBinding(MyProfileActivity target) {
    // Uses the window's decor view as the source, so the activity's content view must already be
    // set when this runs.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MyProfileActivity_ViewBinding(final MyProfileActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType fails when the id is absent or the view has another type, and the
    // quoted field name identifies the view in the error.
    target.myProfilePhotoImageView = Utils.findRequiredViewAsType(source, R.id.myProfilePhotoImageView, "field 'myProfilePhotoImageView'", ImageView.class);
    target.newVisitsIcon = Utils.findRequiredViewAsType(source, R.id.newVisitsIcon, "field 'newVisitsIcon'", ImageView.class);
    target.newVisitsCircleIcon = Utils.findRequiredViewAsType(source, R.id.newVisitsCircleIcon, "field 'newVisitsCircleIcon'", ImageView.class);
    target.usernameTextView = Utils.findRequiredViewAsType(source, R.id.usernameTextView, "field 'usernameTextView'", TextView.class);
    target.newVisitsTextView = Utils.findRequiredViewAsType(source, R.id.newVisitsTextView, "field 'newVisitsTextView'", TextView.class);
    target.userPreferencesRelLay = Utils.findRequiredViewAsType(source, R.id.userPreferencesRelLay, "field 'userPreferencesRelLay'", RelativeLayout.class);
    target.userSettingsRelLay = Utils.findRequiredViewAsType(source, R.id.userSettingsRelLay, "field 'userSettingsRelLay'", RelativeLayout.class);
    target.newVisitsRelLay = Utils.findRequiredViewAsType(source, R.id.newVisitsRelLay, "field 'newVisitsRelLay'", RelativeLayout.class);
    target.userPhotoRelLay = Utils.findRequiredViewAsType(source, R.id.userPhotoRelLay, "field 'userPhotoRelLay'", RelativeLayout.class);
    target.logOutRelLay = Utils.findRequiredViewAsType(source, R.id.logOutRelLay, "field 'logOutRelLay'", RelativeLayout.class);
    target.editProfileRelLay = Utils.findRequiredViewAsType(source, R.id.editProfileRelLay, "field 'editProfileRelLay'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.backButton, "method 'finishActivity'");
    // The back-button view is kept so that unbind can detach its listener later.
    view2131230776 = view;
    // DebouncingOnClickListener ignores rapid repeat clicks, so a double tap calls finishActivity
    // only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.finishActivity();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    MyProfileActivity target = this.target;
    // A second unbind throws because the first one already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.myProfilePhotoImageView = null;
    target.newVisitsIcon = null;
    target.newVisitsCircleIcon = null;
    target.usernameTextView = null;
    target.newVisitsTextView = null;
    target.userPreferencesRelLay = null;
    target.userSettingsRelLay = null;
    target.newVisitsRelLay = null;
    target.userPhotoRelLay = null;
    target.logOutRelLay = null;
    target.editProfileRelLay = null;

    // Removing the listener drops the reference to the activity held by the anonymous listener.
    view2131230776.setOnClickListener(null);
    view2131230776 = null;
  }
}
