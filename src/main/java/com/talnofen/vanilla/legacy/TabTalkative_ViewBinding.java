/*
 * Fills the four view fields of a TabTalkative by id from its inflated layout, and clears them
 * again on unbind. ButterKnife.bind in onCreateView creates it.
 */
package com.talnofen.vanilla.legacy;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talnofen.vanilla.R;

public class TabTalkative_ViewBinding implements Unbinder {
  private TabTalkative target;

  @UiThread
  public TabTalkative_ViewBinding(TabTalkative target, View source) {
    this.target = target;

    // Throws if a view with this id is missing or of another class; the quoted field name appears
    // in that error.
    this.target.talkativeRecyclerView = Utils.findRequiredViewAsType(source, R.id.talkativeRecyclerView, "field 'talkativeRecyclerView'", RecyclerView.class);
    this.target.talkativeStatusTextView = Utils.findRequiredViewAsType(source, R.id.talkativeStatusTextView, "field 'talkativeStatusTextView'", TextView.class);
    this.target.totalTalkativesTextView = Utils.findRequiredViewAsType(source, R.id.totalTalkativesTextView, "field 'totalTalkativesTextView'", TextView.class);
    this.target.talkativeSwipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.talkativeSwipeRefreshLayout, "field 'talkativeSwipeRefreshLayout'", SwipeRefreshLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    TabTalkative target = this.target;
    // Bindings can be cleared only once; a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After this the view fields are null, so the fragment's callbacks must not touch them until a
    // new view is bound.
    target.talkativeRecyclerView = null;
    target.talkativeStatusTextView = null;
    target.totalTalkativesTextView = null;
    target.talkativeSwipeRefreshLayout = null;
  }
}
