/*
 * Binds HomeActivity's pager, tab layout and overlay button, and sends clicks on the
 * search-settings button to startSearchSettingsActivity. That button is kept in a field so that
 * unbind can remove its listener and drop the reference to the activity.
 */
package com.talnofen.vanilla.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.talnofen.vanilla.R;

public class HomeActivity_ViewBinding implements Unbinder {
  private HomeActivity target;

  /**
   * Holds the search-settings button so that unbind can detach its click listener.
   */
  private View view2131230937;

  @UiThread
  public HomeActivity_ViewBinding(HomeActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public HomeActivity_ViewBinding(final HomeActivity target, View source) {
    this.target = target;

    View view;
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.viewPager, "field 'viewPager'", ViewPager.class);
    target.tabLayout = Utils.findRequiredViewAsType(source, R.id.tabLayout, "field 'tabLayout'", TabLayout.class);
    target.overlayMenuImageButton = Utils.findRequiredViewAsType(source, R.id.overlayMenuImageButton, "field 'overlayMenuImageButton'", ImageButton.class);
    // The quoted text names the bound method in the exception thrown if the view is missing.
    view = Utils.findRequiredView(source, R.id.buttonSearchSettings, "method 'startSearchSettingsActivity'");
    view2131230937 = view;
    // The debouncing listener ignores a second click that arrives right after the first, so a
    // double tap calls startSearchSettingsActivity once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.startSearchSettingsActivity();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    HomeActivity target = this.target;
    // A second unbind throws because the target was already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.viewPager = null;
    target.tabLayout = null;
    target.overlayMenuImageButton = null;

    // Removing the listener drops the anonymous class's hold on the target activity.
    view2131230937.setOnClickListener(null);
    view2131230937 = null;
  }
}
