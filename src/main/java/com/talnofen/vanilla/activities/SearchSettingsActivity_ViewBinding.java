/*
 * Looks up each view field of SearchSettingsActivity by its id and assigns it, then clears every
 * one of them on unbind. The one-argument constructor binds against the activity window's decor
 * view, and the two-argument one against any given root. unbind works once, and a second call
 * throws IllegalStateException.
 */
package com.talnofen.vanilla.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talnofen.vanilla.R;

public class SearchSettingsActivity_ViewBinding implements Unbinder {
    private SearchSettingsActivity target;

    @UiThread
    public SearchSettingsActivity_ViewBinding(SearchSettingsActivity target) {
        // Uses the whole window as the search root, so any view in the activity's layout can be
        // found.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public SearchSettingsActivity_ViewBinding(SearchSettingsActivity target, View source) {
        this.target = target;

        // Each lookup fails with an exception naming the field if the id is missing from the root
        // or the view has a different type, so a layout change shows up at bind time.
        target.searchDistanceSeekBar = Utils.findRequiredViewAsType(source, R.id.searchDistanceSeekBar, "field 'searchDistanceSeekBar'", SeekBar.class);
        target.searchLocationTextView = Utils.findRequiredViewAsType(source, R.id.searchLocationTextView, "field 'searchLocationTextView'", TextView.class);
        target.blockedUsersCountTextView = Utils.findRequiredViewAsType(source, R.id.blockedUsersCountTextView, "field 'blockedUsersCountTextView'", TextView.class);
        target.distanceTextView = Utils.findRequiredViewAsType(source, R.id.distanceTextView, "field 'distanceTextView'", TextView.class);
        target.distanceHeaderTextView = Utils.findRequiredViewAsType(source, R.id.distanceHeaderTextView, "field 'distanceHeaderTextView'", TextView.class);
        target.talkativeModeSwitch = Utils.findRequiredViewAsType(source, R.id.talkativeModeSwitch, "field 'talkativeModeSwitch'", SwitchCompat.class);
        target.filterMaleCheckBox = Utils.findRequiredViewAsType(source, R.id.filterMaleCheckBox, "field 'filterMaleCheckBox'", CheckBox.class);
        target.filterFemaleCheckBox = Utils.findRequiredViewAsType(source, R.id.filterFemaleCheckBox, "field 'filterFemaleCheckBox'", CheckBox.class);
        target.filterTransgenderCheckBox = Utils.findRequiredViewAsType(source, R.id.filterTransgenderCheckBox, "field 'filterTransgenderCheckBox'", CheckBox.class);
        target.backImageButton = Utils.findRequiredViewAsType(source, R.id.back_image_button, "field 'backImageButton'", ImageButton.class);
        target.blockedUsersRelLay = Utils.findRequiredViewAsType(source, R.id.blockedUsersRelLay, "field 'blockedUsersRelLay'", RelativeLayout.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        SearchSettingsActivity target = this.target;
        // The target is nulled before the fields are cleared, so a repeated call always reaches
        // this check and throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Clearing the fields drops the activity's references to its views. Any use of these
        // fields after unbind sees null.
        target.searchDistanceSeekBar = null;
        target.searchLocationTextView = null;
        target.blockedUsersCountTextView = null;
        target.distanceTextView = null;
        target.distanceHeaderTextView = null;
        target.talkativeModeSwitch = null;
        target.filterMaleCheckBox = null;
        target.filterFemaleCheckBox = null;
        target.filterTransgenderCheckBox = null;
        target.backImageButton = null;
        target.blockedUsersRelLay = null;
    }
}
