/*
 * Assigns the back button and pager fields of VisitsAndLikesActivity from the view tree, using the
 * window's decor view when no root is given; unbind nulls both fields.
 */
package com.talnofen.vanilla.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talnofen.vanilla.R;

public class VisitsAndLikesActivity_ViewBinding implements Unbinder {
    private VisitsAndLikesActivity target;

    @UiThread
    public VisitsAndLikesActivity_ViewBinding(VisitsAndLikesActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public VisitsAndLikesActivity_ViewBinding(VisitsAndLikesActivity target, View source) {
        this.target = target;

        // Throws, naming the quoted field, when the id is absent or the view has another type.
        target.backImageButton = Utils.findRequiredViewAsType(source, R.id.back_image_button, "field 'backImageButton'", ImageButton.class);
        target.visitsAndLikesViewPager = Utils.findRequiredViewAsType(source, R.id.visitsAndLikesViewPager, "field 'visitsAndLikesViewPager'", ViewPager.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        VisitsAndLikesActivity target = this.target;
        // The target is cleared on the first call, so calling unbind twice throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.backImageButton = null;
        target.visitsAndLikesViewPager = null;
    }
}
