/*
 * Connects TabMyProfile's view fields to the inflated layout: the constructor looks up each view
 * by id in the source view, checks its type and assigns it to the matching fragment field. unbind
 * reverses this by nulling every field and dropping the target reference.
 */
package com.talnofen.vanilla.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talnofen.vanilla.R;
import com.talnofen.vanilla.views.SquareImageView;

public class TabMyProfile_ViewBinding implements Unbinder {
    private TabMyProfile target;

    @UiThread
    public TabMyProfile_ViewBinding(TabMyProfile target, View source) {
        this.target = target;

        // findRequiredViewAsType throws if the id is absent or the view has another type; the
        // quoted field name is only used in that error message.
        target.myProfilePhotoImageView = Utils.findRequiredViewAsType(source, R.id.myProfilePhotoImageView, "field 'myProfilePhotoImageView'", SquareImageView.class);
        target.newVisitsIcon = Utils.findRequiredViewAsType(source, R.id.newVisitsIcon, "field 'newVisitsIcon'", ImageView.class);
        target.usernameTextView = Utils.findRequiredViewAsType(source, R.id.usernameTextView, "field 'usernameTextView'", TextView.class);
        target.newVisitsTextView = Utils.findRequiredViewAsType(source, R.id.newVisitsTextView, "field 'newVisitsTextView'", TextView.class);
        target.userPreferencesRelLay = Utils.findRequiredViewAsType(source, R.id.userPreferencesRelLay, "field 'userPreferencesRelLay'", RelativeLayout.class);
        target.userSettingsRelLay = Utils.findRequiredViewAsType(source, R.id.userSettingsRelLay, "field 'userSettingsRelLay'", RelativeLayout.class);
        target.newVisitsRelLay = Utils.findRequiredViewAsType(source, R.id.newVisitsRelLay, "field 'newVisitsRelLay'", RelativeLayout.class);
        target.userPhotoRelLay = Utils.findRequiredViewAsType(source, R.id.userPhotoRelLay, "field 'userPhotoRelLay'", RelativeLayout.class);
        target.logOutRelLay = Utils.findRequiredViewAsType(source, R.id.logOutRelLay, "field 'logOutRelLay'", RelativeLayout.class);
        target.editProfileRelLay = Utils.findRequiredViewAsType(source, R.id.editProfileRelLay, "field 'editProfileRelLay'", RelativeLayout.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        TabMyProfile target = this.target;
        // A second unbind finds target already null and throws, so each binding can be cleared
        // only once.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // The reference is dropped before the fields are cleared, so a failure partway still
        // leaves the binding marked as cleared.
        this.target = null;

        target.myProfilePhotoImageView = null;
        target.newVisitsIcon = null;
        target.usernameTextView = null;
        target.newVisitsTextView = null;
        target.userPreferencesRelLay = null;
        target.userSettingsRelLay = null;
        target.newVisitsRelLay = null;
        target.userPhotoRelLay = null;
        target.logOutRelLay = null;
        target.editProfileRelLay = null;
    }
}
