/*
 * Connects UserProfileActivity to its 34 layout views and later releases them. The single-argument
 * constructor uses the activity window's decor view as the search root and passes it to the
 * two-argument one. That constructor finds each view by id, checks its class and assigns it
 * directly to a package-visible field of the activity. unbind clears the activity reference and
 * then sets the same 34 fields back to null, and it can succeed only once per instance.
 */
package com.talnofen.vanilla.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talnofen.vanilla.R;

import me.relex.circleindicator.CircleIndicator;

public class UserProfileActivity_ViewBinding implements Unbinder {
  /**
   * Activity being bound; null once unbind has run, which marks the bindings as cleared.
   */
  private UserProfileActivity target;

  @UiThread
  public UserProfileActivity_ViewBinding(UserProfileActivity target) {
    // The decor view contains the content view, so setContentView must already have run before
    // this constructor, or none of the ids below can be found.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public UserProfileActivity_ViewBinding(UserProfileActivity target, View source) {
    // Set first so unbind can find the activity; if any lookup below throws, the constructor
    // aborts and the fields after that point keep their old values.
    this.target = target;

    // Every lookup is required: a missing id or a view of the wrong class throws
    // IllegalStateException, and the quoted field name appears in that message to show which
    // binding failed.
    target.userUsernameTextView = Utils.findRequiredViewAsType(source, R.id.userUsernameTextView, "field 'userUsernameTextView'", TextView.class);
    target.userDetailsTextView = Utils.findRequiredViewAsType(source, R.id.userDetailsTextView, "field 'userDetailsTextView'", TextView.class);
    target.userDistanceTextView = Utils.findRequiredViewAsType(source, R.id.userDistanceTextView, "field 'userDistanceTextView'", TextView.class);
    target.userAgeTextView = Utils.findRequiredViewAsType(source, R.id.userAgeTextView, "field 'userAgeTextView'", TextView.class);
    target.userDetailsHeaderTextView = Utils.findRequiredViewAsType(source, R.id.userDetailsHeaderTextView, "field 'userDetailsHeaderTextView'", TextView.class);
    target.userSexOrientationTextView = Utils.findRequiredViewAsType(source, R.id.userSexOrientationTextView, "field 'userSexOrientationTextView'", TextView.class);
    target.userAboutHeaderTextView = Utils.findRequiredViewAsType(source, R.id.userAboutHeaderTextView, "field 'userAboutHeaderTextView'", TextView.class);
    // Photo pager from the support library; the layout must declare this id as a ViewPager or a
    // subclass of it.
    target.userPhotosViewPager = Utils.findRequiredViewAsType(source, R.id.userPhotosViewPager, "field 'userPhotosViewPager'", ViewPager.class);
    target.userDetailsListView = Utils.findRequiredViewAsType(source, R.id.userDetailsListView, "field 'userDetailsListView'", ListView.class);
    target.contactUserRelLay = Utils.findRequiredViewAsType(source, R.id.contactUserRelLay, "field 'contactUserRelLay'", RelativeLayout.class);
    target.userAboutContainerRelLay = Utils.findRequiredViewAsType(source, R.id.userAboutContainerRelLay, "field 'userAboutContainerRelLay'", RelativeLayout.class);
    target.userDetailsContainerRelLay = Utils.findRequiredViewAsType(source, R.id.userDetailsContainerRelLay, "field 'userDetailsContainerRelLay'", RelativeLayout.class);
    target.blockedUserRelLay = Utils.findRequiredViewAsType(source, R.id.blockedUserRelLay, "field 'blockedUserRelLay'", RelativeLayout.class);
    target.noConnectionWithUserRelLay = Utils.findRequiredViewAsType(source, R.id.noConnectionWithUserRelLay, "field 'noConnectionWithUserRelLay'", RelativeLayout.class);
    target.messageUserImageView = Utils.findRequiredViewAsType(source, R.id.messageUserImageView, "field 'messageUserImageView'", ImageView.class);
    target.onlineIcon = Utils.findRequiredViewAsType(source, R.id.onlineIcon, "field 'onlineIcon'", ImageView.class);
    target.backImageButton = Utils.findRequiredViewAsType(source, R.id.backImageButton, "field 'backImageButton'", ImageButton.class);
    target.menuImageButton = Utils.findRequiredViewAsType(source, R.id.menuImageButton, "field 'menuImageButton'", ImageButton.class);
    target.backToTopButton = Utils.findRequiredViewAsType(source, R.id.backToTopButton, "field 'backToTopButton'", Button.class);
    target.userContentScrollView = Utils.findRequiredViewAsType(source, R.id.userContentScrollView, "field 'userContentScrollView'", ScrollView.class);
    target.appbar = Utils.findRequiredViewAsType(source, R.id.appbar, "field 'appbar'", AppBarLayout.class);
    target.appbarGradientView = Utils.findRequiredViewAsType(source, R.id.appbarGradientView, "field 'appbarGradientView'", FrameLayout.class);
    // Page indicator from the circleindicator library, bound to the view with id indicator.
    target.indicator = Utils.findRequiredViewAsType(source, R.id.indicator, "field 'indicator'", CircleIndicator.class);
    // On this screen sendMessageButton is bound as a FloatingActionButton, so the layout view with
    // this id must be that type.
    target.sendMessageButton = Utils.findRequiredViewAsType(source, R.id.sendMessageButton, "field 'sendMessageButton'", FloatingActionButton.class);
    // The send-request views through the approve button are also required, so a layout that leaves
    // out any one of them makes the constructor throw even if those views are never shown.
    target.sendRequestView = Utils.findRequiredViewAsType(source, R.id.sendRequestView, "field 'sendRequestView'", RelativeLayout.class);
    target.sendRequestTitleTextView = Utils.findRequiredViewAsType(source, R.id.sendRequestTitleTextView, "field 'sendRequestTitleTextView'", TextView.class);
    target.sendRequestContentView = Utils.findRequiredViewAsType(source, R.id.sendRequestContentView, "field 'sendRequestContentView'", RelativeLayout.class);
    target.requestMessageEditText = Utils.findRequiredViewAsType(source, R.id.requestMessageEditText, "field 'requestMessageEditText'", EditText.class);
    target.sendRequestImageButton = Utils.findRequiredViewAsType(source, R.id.sendRequestImageButton, "field 'sendRequestImageButton'", ImageButton.class);
    // The pending-request block binds its container, the requester name, the message and two
    // action buttons.
    target.pendingRequestFromUserContentView = Utils.findRequiredViewAsType(source, R.id.pendingRequestFromUserContentView, "field 'pendingRequestFromUserContentView'", RelativeLayout.class);
    target.requesterUsernameTextView = Utils.findRequiredViewAsType(source, R.id.requesterUsernameTextView, "field 'requesterUsernameTextView'", TextView.class);
    target.pendingRequestMessageTextView = Utils.findRequiredViewAsType(source, R.id.pendingRequestMessageTextView, "field 'pendingRequestMessageTextView'", TextView.class);
    target.cancelRequestFromUserButton = Utils.findRequiredViewAsType(source, R.id.cancelRequestFromUserButton, "field 'cancelRequestFromUserButton'", Button.class);
    target.approveRequestFromUserButton = Utils.findRequiredViewAsType(source, R.id.approveRequestFromUserButton, "field 'approveRequestFromUserButton'", Button.class);
  }

  /**
   * Overriding subclasses must call this version, as the CallSuper annotation requires, or these
   * fields are never cleared.
   */
  @Override
  @CallSuper
  public void unbind() {
    UserProfileActivity target = this.target;
    // A second call finds target already null and throws rather than running on a released
    // activity.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields, so this object stops pointing at the activity as soon as
    // unbinding starts.
    this.target = null;

    // Nulls the same 34 fields in the order they were bound, so the activity keeps no references
    // to the views once unbinding is done.
    target.userUsernameTextView = null;
    target.userDetailsTextView = null;
    target.userDistanceTextView = null;
    target.userAgeTextView = null;
    target.userDetailsHeaderTextView = null;
    target.userSexOrientationTextView = null;
    target.userAboutHeaderTextView = null;
    target.userPhotosViewPager = null;
    target.userDetailsListView = null;
    target.contactUserRelLay = null;
    target.userAboutContainerRelLay = null;
    target.userDetailsContainerRelLay = null;
    target.blockedUserRelLay = null;
    target.noConnectionWithUserRelLay = null;
    target.messageUserImageView = null;
    target.onlineIcon = null;
    target.backImageButton = null;
    target.menuImageButton = null;
    target.backToTopButton = null;
    // After unbinding, code that still reads these fields, such as the scroll view, gets null
    // instead of a view.
    target.userContentScrollView = null;
    target.appbar = null;
    target.appbarGradientView = null;
    target.indicator = null;
    target.sendMessageButton = null;
    target.sendRequestView = null;
    target.sendRequestTitleTextView = null;
    target.sendRequestContentView = null;
    target.requestMessageEditText = null;
    target.sendRequestImageButton = null;
    target.pendingRequestFromUserContentView = null;
    target.requesterUsernameTextView = null;
    target.pendingRequestMessageTextView = null;
    target.cancelRequestFromUserButton = null;
    target.approveRequestFromUserButton = null;
  }
}
