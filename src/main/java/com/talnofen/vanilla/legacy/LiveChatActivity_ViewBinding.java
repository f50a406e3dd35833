/*
 * Connects LiveChatActivity's annotated fields and close-button handler to views in its layout,
 * and undoes that on unbind. The constructor looks up each required view by id, casts it to the
 * field's type, and keeps the close button so unbind can remove its listener. unbind works once:
 * it clears the target first, so a second call throws IllegalStateException.
 */
package com.talnofen.vanilla.legacy;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.talnofen.vanilla.R;

public class LiveChatActivity_ViewBinding implements Unbinder {
  private LiveChatActivity target;

  private View view2131230776;

  @UiThread
  public LiveChatActivity_ViewBinding(LiveChatActivity target) {
    // Without an explicit root, views are searched from the window's decor view, so setContentView
    // must already have run.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public LiveChatActivity_ViewBinding(final LiveChatActivity target, View source) {
    this.target = target;

    View view;
    // Each lookup throws if the id is missing or the view has another type; the quoted string
    // names the member in that error.
    target.liveChatSwipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.liveChatSwipeRefreshLayout, "field 'liveChatSwipeRefreshLayout'", SwipeRefreshLayout.class);
    target.liveChatRecyclerView = Utils.findRequiredViewAsType(source, R.id.liveChatRecyclerView, "field 'liveChatRecyclerView'", RecyclerView.class);
    target.messageEditText = Utils.findRequiredViewAsType(source, R.id.messageEditText, "field 'messageEditText'", EditText.class);
    target.sendMessageButton = Utils.findRequiredViewAsType(source, R.id.sendMessageButton, "field 'sendMessageButton'", ImageButton.class);
    target.loadingProgressBar = Utils.findRequiredViewAsType(source, R.id.loadingProgressBar, "field 'loadingProgressBar'", ProgressBar.class);
    view = Utils.findRequiredView(source, R.id.closeButton, "method 'finishActivity'");
    view2131230776 = view;
    // The debouncing listener filters rapid repeat clicks before calling finishActivity.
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
    LiveChatActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.liveChatSwipeRefreshLayout = null;
    target.liveChatRecyclerView = null;
    target.messageEditText = null;
    target.sendMessageButton = null;
    target.loadingProgressBar = null;

    // Removing the listener drops the anonymous class and its reference to the activity.
    view2131230776.setOnClickListener(null);
    view2131230776 = null;
  }
}
