/*
 * Binds MainActivity's ten view fields from a root view: two layout containers, the sign-up, login
 * and forgot-password buttons, the two text fields, the two social login views and the loading
 * overlay. unbind clears them all. The one-argument constructor takes the window's decor view, so
 * it needs the content view to be set already.
 */
package com.talnofen.vanilla.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.AppCompatButton;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talnofen.vanilla.R;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  @UiThread
  public MainActivity_ViewBinding(MainActivity target) {
    // Searches the whole window's decor view, so it must run after setContentView.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MainActivity_ViewBinding(MainActivity target, View source) {
    this.target = target;

    // Each lookup throws, naming the quoted field, if the id is missing or the view is not of the
    // given class.
    target.mainButtonsRelLay = Utils.findRequiredViewAsType(source, R.id.mainButtonsRelLay, "field 'mainButtonsRelLay'", RelativeLayout.class);
    target.appOverlayRelLay = Utils.findRequiredViewAsType(source, R.id.appOverlayRelLay, "field 'appOverlayRelLay'", RelativeLayout.class);
    target.signUpButton = Utils.findRequiredViewAsType(source, R.id.signUpButton, "field 'signUpButton'", Button.class);
    // loginButton is checked as an AppCompatButton, so the layout must inflate one for this id.
    target.loginButton = Utils.findRequiredViewAsType(source, R.id.loginButton, "field 'loginButton'", AppCompatButton.class);
    target.usernameOrEmailEditText = Utils.findRequiredViewAsType(source, R.id.usernameOrEmailEditText, "field 'usernameOrEmailEditText'", EditText.class);
    target.passwordEditText = Utils.findRequiredViewAsType(source, R.id.passwordEditText, "field 'passwordEditText'", EditText.class);
    target.forgotPasswordButton = Utils.findRequiredViewAsType(source, R.id.forgotPasswordButton, "field 'forgotPasswordButton'", Button.class);
    target.facebookLoginView = Utils.findRequiredViewAsType(source, R.id.facebookLoginView, "field 'facebookLoginView'", RelativeLayout.class);
    target.googleLoginView = Utils.findRequiredViewAsType(source, R.id.googleLoginView, "field 'googleLoginView'", RelativeLayout.class);
    target.loadingOverlayView = Utils.findRequiredViewAsType(source, R.id.loadingOverlayView, "field 'loadingOverlayView'", RelativeLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MainActivity target = this.target;
    // A second unbind throws because the target is nulled on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clears every field so the activity no longer holds its views.
    target.mainButtonsRelLay = null;
    target.appOverlayRelLay = null;
    target.signUpButton = null;
    target.loginButton = null;
    target.usernameOrEmailEditText = null;
    target.passwordEditText = null;
    target.forgotPasswordButton = null;
    target.facebookLoginView = null;
    target.googleLoginView = null;
    target.loadingOverlayView = null;
  }
}
