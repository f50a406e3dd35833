/*
 * Binds four TabVisits fields to views found by id in the inflated layout and clears them again on
 * unbind. The constructor must run before those fields are read, and unbind may run only once.
 */
package com.talnofen.vanilla.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talnofen.vanilla.R;
import com.talnofen.vanilla.views.MyGridView;

public class TabVisits_ViewBinding implements Unbinder {
    private TabVisits target;

    @UiThread
    public TabVisits_ViewBinding(TabVisits target, View source) {
        this.target = target;

        // A missing id or a wrong view type throws here, with the field name in the message.
        target.visitsInfoTextView = Utils.findRequiredViewAsType(source, R.id.visitsInfoTextView, "field 'visitsInfoTextView'", TextView.class);
        // The grid is looked up as MyGridView, so the layout must declare that class at this id.
        target.visitsGridView = Utils.findRequiredViewAsType(source, R.id.visitsGridView, "field 'visitsGridView'", MyGridView.class);
        target.loadingProgressBar = Utils.findRequiredViewAsType(source, R.id.loadingProgressBar, "field 'loadingProgressBar'", ProgressBar.class);
        target.notificationSettingsParentView = Utils.findRequiredViewAsType(source, R.id.notificationSettingsParentView, "field 'notificationSettingsParentView'", RelativeLayout.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        // Nulling target before clearing the fields makes a repeated unbind throw rather than
        // clear the fragment twice.
        TabVisits target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.visitsInfoTextView = null;
        target.visitsGridView = null;
        target.loadingProgressBar = null;
        target.notificationSettingsParentView = null;
    }
}
