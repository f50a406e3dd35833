/*
 * Binds a UserActivity's view pager, tab layout, settings button and five circle views to views
 * found by id, and clears those fields again on unbind. Each required lookup throws, naming the
 * field, when its view is missing or of the wrong type.
 */
package com.talnofen.vanilla.legacy;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talnofen.vanilla.R;

public class UserActivity_ViewBinding implements Unbinder {
  private UserActivity target;

  @UiThread
  public UserActivity_ViewBinding(UserActivity target) {
    // Searches the window's decor view, so the activity's content view must already be set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public UserActivity_ViewBinding(UserActivity target, View source) {
    this.target = target;

    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.container, "field 'mViewPager'", ViewPager.class);
    target.tabLayout = Utils.findRequiredViewAsType(source, R.id.tabs, "field 'tabLayout'", TabLayout.class);
    target.settingsFAB = Utils.findRequiredViewAsType(source, R.id.settingsFAB, "field 'settingsFAB'", FloatingActionButton.class);
    target.circle1 = Utils.findRequiredView(source, R.id.circle1, "field 'circle1'");
    target.circle2 = Utils.findRequiredView(source, R.id.circle2, "field 'circle2'");
    target.circle3 = Utils.findRequiredView(source, R.id.circle3, "field 'circle3'");
    target.circle4 = Utils.findRequiredView(source, R.id.circle4, "field 'circle4'");
    target.circle5 = Utils.findRequiredView(source, R.id.circle5, "field 'circle5'");
  }

  @Override
  @CallSuper
  public void unbind() {
    UserActivity target = this.target;
    // target is cleared by the first unbind, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling each field drops the activity's references to the bound views once it is unbound.
    target.mViewPager = null;
    target.tabLayout = null;
    target.settingsFAB = null;
    target.circle1 = null;
    target.circle2 = null;
    target.circle3 = null;
    target.circle4 = null;
    target.circle5 = null;
  }
}
