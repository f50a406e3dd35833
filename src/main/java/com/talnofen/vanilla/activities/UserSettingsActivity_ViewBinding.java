/*
 * Fills the @BindView fields of UserSettingsActivity with views found by id, and clears them
 * again. The one-argument constructor searches the window's decor view, so it works only after the
 * content view is set. unbind sets each field back to null and may run once.
 */
package com.talnofen.vanilla.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talnofen.vanilla.R;

public class UserSettingsActivity_ViewBinding implements Unbinder {
    private UserSettingsActivity target;

    @UiThread
    public UserSettingsActivity_ViewBinding(UserSettingsActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public UserSettingsActivity_ViewBinding(UserSettingsActivity target, View source) {
        this.target = target;

        // Fails with an exception when the id is missing from the tree or the view is not of the
        // given class; the quoted field text goes into the message.
        target.backImageButton = Utils.findRequiredViewAsType(source, R.id.back_image_button, "field 'backImageButton'", ImageButton.class);
        target.notificationsNewMessageSwitch = Utils.findRequiredViewAsType(source, R.id.notificationsNewMessageSwitch, "field 'notificationsNewMessageSwitch'", SwitchCompat.class);
        target.notificationsNewVisitSwitch = Utils.findRequiredViewAsType(source, R.id.notificationsNewVisitSwitch, "field 'notificationsNewVisitSwitch'", SwitchCompat.class);
        target.notificationsNewRequestSwitch = Utils.findRequiredViewAsType(source, R.id.notificationsNewRequestSwitch, "field 'notificationsNewRequestSwitch'", SwitchCompat.class);
        target.disableAccountButton = Utils.findRequiredViewAsType(source, R.id.disableAccountButton, "field 'disableAccountButton'", Button.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        UserSettingsActivity target = this.target;
        // A cleared target means unbind already ran, so a second call throws instead of passing
        // silently.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.backImageButton = null;
        target.notificationsNewMessageSwitch = null;
        target.notificationsNewVisitSwitch = null;
        target.notificationsNewRequestSwitch = null;
        target.disableAccountButton = null;
    }
}
