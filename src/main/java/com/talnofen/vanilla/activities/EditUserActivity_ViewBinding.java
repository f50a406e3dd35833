/*
 * Binds EditUserActivity's view fields from a root view and clears them again in unbind. The
 * one-argument constructor uses the window's decor view, so it must run after setContentView. Each
 * lookup throws if its id is missing or the view has another type. unbind nulls the fields once,
 * and a second call throws IllegalStateException.
 */
package com.talnofen.vanilla.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talnofen.vanilla.R;

public class EditUserActivity_ViewBinding implements Unbinder {
    private EditUserActivity target;

    @UiThread
    public EditUserActivity_ViewBinding(EditUserActivity target) {
        // The decor view is the window's root, so every id in the content layout can be found
        // under it.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public EditUserActivity_ViewBinding(EditUserActivity target, View source) {
        this.target = target;

        // The quoted text names the field in the exception thrown on a missing or mistyped view.
        target.backImageButton = Utils.findRequiredViewAsType(source, R.id.back_image_button, "field 'backImageButton'", ImageButton.class);
        // The six slots are bound in order, so index n holds photo_order n + 1.
        target.photoImageViews = Utils.listOf(
                Utils.findRequiredViewAsType(source, R.id.photoImageView1, "field 'photoImageViews'", ImageView.class),
                Utils.findRequiredViewAsType(source, R.id.photoImageView2, "field 'photoImageViews'", ImageView.class),
                Utils.findRequiredViewAsType(source, R.id.photoImageView3, "field 'photoImageViews'", ImageView.class),
                Utils.findRequiredViewAsType(source, R.id.photoImageView4, "field 'photoImageViews'", ImageView.class),
                Utils.findRequiredViewAsType(source, R.id.photoImageView5, "field 'photoImageViews'", ImageView.class),
                Utils.findRequiredViewAsType(source, R.id.photoImageView6, "field 'photoImageViews'", ImageView.class));
        target.usernameTextView = Utils.findRequiredViewAsType(source, R.id.usernameTextView, "field 'usernameTextView'", TextView.class);
        target.aboutTextView = Utils.findRequiredViewAsType(source, R.id.aboutTextView, "field 'aboutTextView'", TextView.class);
        target.userDetailsListView = Utils.findRequiredViewAsType(source, R.id.userDetailsListView, "field 'userDetailsListView'", ListView.class);
        target.loadingProgressBar = Utils.findRequiredViewAsType(source, R.id.loadingProgressBar, "field 'loadingProgressBar'", ProgressBar.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        EditUserActivity target = this.target;
        // The target is cleared first, so a repeated unbind fails at once instead of nulling the
        // fields twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulling the fields drops the activity's references to its views.
        target.backImageButton = null;
        target.photoImageViews = null;
        target.usernameTextView = null;
        target.aboutTextView = null;
        target.userDetailsListView = null;
        target.loadingProgressBar = null;
    }
}
