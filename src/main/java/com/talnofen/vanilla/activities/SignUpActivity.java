package com.talnofen.vanilla.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talnofen.vanilla.R;
import com.talnofen.vanilla.models.ActivateUserResponse;
import com.talnofen.vanilla.models.BaseResponse;
import com.talnofen.vanilla.presenters.SignUpActivityPresenter;
import com.talnofen.vanilla.utils.Constants;
import com.talnofen.vanilla.utils.Utils;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * This class is for the sign up process
 */
public class SignUpActivity extends AppCompatActivity implements SignUpActivityPresenter.SignUpActivityPresenterListener {

    @BindView(R.id.signUpButton)
    Button signUpButton;
    @BindView(R.id.usernameEditText)
    EditText usernameEditText;
    @BindView(R.id.emailEditText)
    EditText emailEditText;
    @BindView(R.id.passwordEditText)
    EditText passwordEditText;
    @BindView(R.id.userAgreementTextView)
    TextView userAgreementTextView;
    @BindView(R.id.backImageButton)
    ImageButton backImageButton;

    private SignUpActivityPresenter signUpActivityPresenter; // Class responsible for handling signing up

    public Dialog activationDialog;

    ProgressDialog progressDialog;

    /**
     * Wrapping the base context lets Calligraphy apply the font set through the fontPath attribute
     * to every view this activity inflates.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A non-null bundle means the activity is being recreated. The sign-up form is not
        // restored: MainActivity starts in a fresh task that clears this one, and no layout is set
        // or bound on this path.
        if (savedInstanceState != null) {
            Intent mainIntent = new Intent(this, MainActivity.class);
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(mainIntent);
            // Zero for both animations, so the switch to MainActivity shows no transition.
            overridePendingTransition(0, 0);
        } else {
            // The default font must be configured before setContentView, or the views inflated
            // below miss it.
            CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                    .setDefaultFontPath(Constants.Companion.getDEFAULT_FONT_PATH())
                    .setFontAttrId(R.attr.fontPath)
                    .build()
            );

            setContentView(R.layout.activity_sign_up);

            // Bind resources using ButterKnife
            ButterKnife.bind(this);

            // This activity is the presenter's listener, so sign-up and activation results come
            // back through signUpReady, signUpFailed and activateUserReady.
            signUpActivityPresenter = new SignUpActivityPresenter(getContext(), this);


            // Set onClickListener to backImageButton
            // Go back if pressed
            assert backImageButton != null;
            backImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

            userAgreementTextView.setMovementMethod(LinkMovementMethod.getInstance()); // Make links in textview clickable

            passwordEditText.setTransformationMethod(new PasswordTransformationMethod()); // Display password masked as **********

            signUpButton.setTypeface(Utils.getCustomFontBold(getContext())); // Applied custom font bold

            // Set OnClickListener to signUpButton
            // The behaviour of this button
            signUpButton.setOnClickListener(new View.OnClickListener() {
                /*
                    Check if username, email, and password has content.
                    If true, check the length of username
                    Check if it is a valid email
                    Run signUpPost to post the userinformation to the api server
                    else, if any of the conditions above is false, then error message will be displayed
                    to the user
                 */

                @Override
                public void onClick(View v) {

                    // When sign up button is pressed
                    signUpButton.setEnabled(false); // Disable button to prevent multiple tapping

                    String username = usernameEditText.getText().toString();
                    String email = emailEditText.getText().toString();
                    String password = passwordEditText.getText().toString();


                    // Every rejection below re-enables the button itself. Only the path that posts
                    // leaves it disabled until signUpReady or signUpFailed turns it back on. The
                    // literal text "null" as username is caught first and gets the generic error,
                    // not a field message.
                    if (username.equals("null")) {
                        Utils.customDialog(
                                getContext(),
                                getString(R.string.sorry),
                                getString(R.string.an_error_has_occured)
                        );

                        signUpButton.setEnabled(true);

                    } else if (username.length() == 0 || email.length() == 0 || password.length() == 0) {
                        Utils.customDialog(
                                getContext(),
                                getString(R.string.sorry),
                                getString(R.string.fill_fields)
                        );
                        signUpButton.setEnabled(true);

                    } else {
                        // Check if username has 5 or more characters
                        if (username.length() < 5) {
                            // For example, "abcd" is refused here, while "abcde" passes on to the
                            // email check.
                            Utils.customDialog(
                                    getContext(),
                                    getString(R.string.sorry),
                                    getString(R.string.username_less_than_five)
                            );
                            signUpButton.setEnabled(true);

                        } else {
                            // Check if email is valid
                            if (!Utils.isEmailValid(email)) {
                                Utils.customDialog(
                                        getContext(),
                                        getString(R.string.sorry),
                                        getString(R.string.email_is_not_valid)
                                );
                                signUpButton.setEnabled(true);

                            } else {
                                // Post data if all conditions has true result
                                progressDialog = Utils.showProgressDialog(getContext());

                                // The progress dialog is shown before posting and is dismissed by
                                // whichever of the two callbacks arrives.
                                signUpPost(username, email, password);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Function that posts the signup data to the API server
     *
     * @param username username input
     * @param email    email input
     * @param password password input
     */
    public void signUpPost(String username, String email, String password) {

        // Get the ANDROID_ID from the settings of the device
        String android_id = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        // Run presenter function
        signUpActivityPresenter.signUp(username, email, password, android_id);

    } // End of function


    /**
     * Runs once the server answers. The button is re-enabled on every outcome, success included.
     */
    @Override
    public void signUpReady(BaseResponse baseResponse, String email) {
        // When API response retrieved
        signUpButton.setEnabled(true);

        if (baseResponse.isStatus()) {
            Toast.makeText(getContext(), getString(R.string.registered_successfully), Toast.LENGTH_SHORT).show();

            // Start activation of the account
            MainActivity.activationDialog(getActivity(), getContext(), email, true);

        } else {
            // Status code 407 shows a fixed failure text instead of the server's message. Any
            // other failure shows getMessage() as sent.
            if (baseResponse.getStatusCode() == 407) {
                Utils.customDialog(
                        getContext(),
                        getString(R.string.sorry),
                        getString(R.string.failed)
                );
            } else {
                Utils.customDialog(
                        getContext(),
                        getString(R.string.sorry),
                        baseResponse.getMessage()
                );
            }
        }

        // Dismiss progress dialog
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    } // End of function

    @Override
    public void signUpFailed() {
        // When sign up was failed

        signUpButton.setEnabled(true); // Enable sign up button

        // Dismiss progress dialog
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * activationDialog must already be assigned, since its focused view is read without a null
     * check.
     */
    public void activateUser(String usernameOrEmail, String activationCode) {
        // Hide keyboard
        Utils.hideKeyboard(getActivity(), activationDialog.getCurrentFocus());

        // Run presenter
        signUpActivityPresenter.activateUser(usernameOrEmail, activationCode);
    } // End of function

    @Override
    public void activateUserReady(ActivateUserResponse activateUserResponse) {
        // On failure the activation dialog is not dismissed here, so the code can be entered
        // again.
        if (activateUserResponse.isStatus()) {
            // If activated successful

            // Dismiss activation dialog
            if (activationDialog != null) {
                activationDialog.dismiss();
            }

            String token = activateUserResponse.getToken();
            int userId = activateUserResponse.getUserId();
            String username = activateUserResponse.getUsername();
            String firebaseToken = activateUserResponse.getFirebaseToken();

            // A missing, empty or "null" Firebase token is only logged. The value is still saved
            // with the rest and the user still moves on.
            if (firebaseToken == null) {
                Log.e("ERROR", "FIREBASE TOKEN IS NULL");
            } else if ( firebaseToken.equals("") || firebaseToken.equals("null")) {
                Log.e("ERROR", "FIREBASE TOKEN IS EMPTY");
            }

            // SAVE USER INFORMATION TO SHARED PREFERENCES
            Utils.saveTokenAndUserId(getActivity(), getContext(), token, userId, username, firebaseToken);

            // Go to user activity
            MainActivity.startUserActivity(getActivity(), getContext());

            Toast.makeText(getContext(), getString(R.string.account_activated_message), Toast.LENGTH_LONG).show();

        } else {
            // If activation code was invalid
            Utils.customDialog(
                    getContext(),
                    getString(R.string.sorry),
                    getActivity().getResources().getString(R.string.activation_code_invalid_message)
            );
        }
    } // End of function

    // Save instance state
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing from the form is written to the bundle. Recreation takes the MainActivity path
        // in onCreate regardless.
        super.onSaveInstanceState(outState);
        Log.d("SAVE INSTANCE STATE", "WORKED");
    }

    // Restore instance state
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.d("ON RESTORE INSTANCE", "WORKED");

    }

    /**
     * @return Activity
     */
    private Activity getActivity() {
        return this;
    } // end of function

    /**
     * @return Context
     */
    private Context getContext() {
        return this;
    } // end of function

} // End of class
