/*
 * Fills the four view fields of a TabTalkativeParent by id from its inflated layout, and clears
 * them again on unbind. ButterKnife.bind in onCreateView creates it.
 */
package com.talnofen.vanilla.legacy;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talnofen.vanilla.R;

public class TabTalkativeParent_ViewBinding implements Unbinder {
  private TabTalkativeParent target;

  @UiThread
  public TabTalkativeParent_ViewBinding(TabTalkativeParent target, View source) {
    this.target = target;

    // Throws if a view with this id is missing or of another class; the quoted field name appears
    // in that error.
    this.target.mViewPager = Utils.findRequiredViewAsType(source, R.id.container, "field 'mViewPager'", ViewPager.class);
    this.target.tabLayout = Utils.findRequiredViewAsType(source, R.id.tabs, "field 'tabLayout'", TabLayout.class);
    this.target.enableTalkativeModeRelLay = Utils.findRequiredViewAsType(source, R.id.enableTalkativeModeRelLay, "field 'enableTalkativeModeRelLay'", RelativeLayout.class);
    this.target.enableTalkativeModeButton = Utils.findRequiredViewAsType(source, R.id.enableTalkativeModeButton, "field 'enableTalkativeModeButton'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    TabTalkativeParent target = this.target;
    // Bindings can be cleared only once; a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target reference is dropped before the fields are nulled, so a repeated call fails at
    // the check above.
    this.target = null;

    target.mViewPager = null;
    target.tabLayout = null;
    target.enableTalkativeModeRelLay = null;
    target.enableTalkativeModeButton = null;
  }
}
