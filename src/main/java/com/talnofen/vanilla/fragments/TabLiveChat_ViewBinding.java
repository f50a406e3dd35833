/*
 * Fills the five @BindView fields of TabLiveChat from the inflated root view, which is what
 * ButterKnife.bind in its onCreateView resolves to, and nulls them again on unbind.
 */
package com.talnofen.vanilla.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talnofen.vanilla.R;

public class TabLiveChat_ViewBinding implements Unbinder {
  /**
   * Holds the fragment until unbind, which sets it to null.
   */
  private TabLiveChat target;

  @UiThread
  public TabLiveChat_ViewBinding(TabLiveChat target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing or has the wrong view type; the message
    // names the field.
    target.liveChatSwipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.liveChatSwipeRefreshLayout, "field 'liveChatSwipeRefreshLayout'", SwipeRefreshLayout.class);
    target.liveChatRecyclerView = Utils.findRequiredViewAsType(source, R.id.liveChatRecyclerView, "field 'liveChatRecyclerView'", RecyclerView.class);
    target.messageEditText = Utils.findRequiredViewAsType(source, R.id.messageEditText, "field 'messageEditText'", EditText.class);
    target.sendMessageButton = Utils.findRequiredViewAsType(source, R.id.sendMessageButton, "field 'sendMessageButton'", ImageButton.class);
    target.loadingProgressBar = Utils.findRequiredViewAsType(source, R.id.loadingProgressBar, "field 'loadingProgressBar'", ProgressBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    TabLiveChat target = this.target;
    // A second unbind finds target null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields releases the fragment's references to the old views.
    target.liveChatSwipeRefreshLayout = null;
    target.liveChatRecyclerView = null;
    target.messageEditText = null;
    target.sendMessageButton = null;
    target.loadingProgressBar = null;
  }
}
