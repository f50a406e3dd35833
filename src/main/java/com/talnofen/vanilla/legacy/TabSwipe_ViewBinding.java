/*
 * Fills the three @BindView fields of a TabSwipe from the inflated view; the constructor looks up
 * each id and fails if a view is missing or has the wrong type, and unbind nulls those fields.
 */
package com.talnofen.vanilla.legacy;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talnofen.vanilla.R;

public class TabSwipe_ViewBinding implements Unbinder {
  private TabSwipe target;

  @UiThread
  public TabSwipe_ViewBinding(TabSwipe target, View source) {
    this.target = target;

    target.swipeRelLay = Utils.findRequiredViewAsType(source, R.id.swipeRelLay, "field 'swipeRelLay'", RelativeLayout.class);
    target.swipeStatusTextView = Utils.findRequiredViewAsType(source, R.id.swipeStatusTextView, "field 'swipeStatusTextView'", TextView.class);
    target.retrySeekingButton = Utils.findRequiredViewAsType(source, R.id.retrySeekingButton, "field 'retrySeekingButton'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    TabSwipe target = this.target;
    // A second unbind finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.swipeRelLay = null;
    target.swipeStatusTextView = null;
    target.retrySeekingButton = null;
  }
}
