/*
 * Login screen that signs a user in with a username and password, Facebook or Google, and also
 * hosts the account activation and password reset dialogs. Click handlers and SDK callbacks show
 * the loading overlay and hand each request to MainActivityPresenter, which answers through the
 * listener methods named ...Ready and ...Failed; those hide the overlay, persist the session
 * through Utils and SharedPreferences, and open HomeActivity. On launch, a stored token with a
 * nonzero user id starts token validation behind the full-screen app overlay; otherwise the
 * overlay fades away after 750 ms. Dialog, button and progress-dialog fields are shared between
 * the code that opens them and the presenter callbacks that dismiss or re-enable them. The static
 * helpers for activation, navigation and activation mail are written to serve SignUpActivity as
 * well.
 */
package com.talnofen.vanilla.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.iid.FirebaseInstanceId;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.talnofen.vanilla.R;
import com.talnofen.vanilla.RestService;
import com.talnofen.vanilla.models.ActivateUserResponse;
import com.talnofen.vanilla.models.BaseResponse;
import com.talnofen.vanilla.models.LoginResponse;
import com.talnofen.vanilla.models.User;
import com.talnofen.vanilla.models.UserSettings;
import com.talnofen.vanilla.presenters.MainActivityPresenter;
import com.talnofen.vanilla.utils.Constants;
import com.talnofen.vanilla.utils.Utils;

import cz.msebera.android.httpclient.Header;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Implements the presenter's listener, so every server result for login, validation, activation,
 * password reset and Firebase token update arrives through the overridden callbacks below rather
 * than as return values.
 */
public class MainActivity extends AppCompatActivity implements MainActivityPresenter.MainActivityPresenterListener {
    /**
     * Request code attached to the Google sign-in intent so onActivityResult can tell its result
     * apart from other activity results it receives.
     */
    private final static int RC_SIGN_IN = 100;

    @BindView(R.id.mainButtonsRelLay)
    RelativeLayout mainButtonsRelLay;

    /**
     * Full-screen cover that hides the login form while a saved session is checked; it is faded
     * out when there is no saved session, or when validation is rejected or fails.
     */
    @BindView(R.id.appOverlayRelLay)
    RelativeLayout appOverlayRelLay;

    /**
     * Public so the static activationDialog method can store the dialog it creates here;
     * activateUser hides the keyboard for its focused view and activateUserReady dismisses it.
     */
    public Dialog activationDialog;
    @BindView(R.id.signUpButton)
    Button signUpButton;
    @BindView(R.id.loginButton)
    AppCompatButton loginButton;
    @BindView(R.id.usernameOrEmailEditText)
    EditText usernameOrEmailEditText;
    @BindView(R.id.passwordEditText)
    EditText passwordEditText;
    @BindView(R.id.forgotPasswordButton)
    Button forgotPasswordButton;
    /**
     * Created in onCreate before the Facebook callback is registered; onActivityResult forwards
     * every result to it, which is how the Facebook login callback gets triggered.
     */
    CallbackManager callbackManager;
    @BindView(R.id.facebookLoginView)
    RelativeLayout facebookLoginView;
    @BindView(R.id.googleLoginView)
    RelativeLayout googleLoginView;
    /**
     * Shown while a login request is in flight; onBackPressed hides it instead of leaving the
     * screen, and onDestroy sets it to null.
     */
    @BindView(R.id.loadingOverlayView)
    RelativeLayout loadingOverlayView;

    private MainActivityPresenter mainActivityPresenter;

    /**
     * Auto-managed by this activity; used to build the Google sign-in intent and to sign out after
     * a failed or rejected Google login.
     */
    GoogleApiClient mGoogleApiClient;

    /**
     * Both fields are set by forgotPasswordDialog and stay null until it first runs, which is why
     * the password reset callbacks check them for null before dismissing or re-enabling.
     */
    Dialog sendPasswordToEmailDialog = null;
    private Button sendPasswordToEmailButton = null;

    /**
     * Created by sendPasswordToEmail and dismissed by both password reset callbacks; onDestroy
     * clears it.
     */
    ProgressDialog progressDialog;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply the fontPath attribute to views
        // inflated in this activity; it must happen here, before any layout is inflated.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The default font is configured before setContentView so the views in activity_main pick
        // it up when inflated.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath(Constants.Companion.getDEFAULT_FONT_PATH())
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

        setContentView(R.layout.activity_main);

        // Must follow setContentView, because the @BindView ids are looked up in the inflated
        // layout; every bound field used below is null until this runs.
        ButterKnife.bind(this);

        // The presenter receives this activity both as its context and as the listener it reports
        // results to.
        mainActivityPresenter = new MainActivityPresenter(getContext(), this);

        forgotPasswordButton.setTypeface(Utils.getCustomFontBold(getContext()));
        forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forgotPasswordDialog(getActivity(), getContext());
            }
        });

        callbackManager = CallbackManager.Factory.create();


        // Facebook login success carries only an access token, so the callback issues a Graph "me"
        // request for the profile fields and does the server login when that request completes;
        // cancel and error do nothing, and no overlay has been shown at that point.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(final LoginResult loginResult) {
                        GraphRequest graphRequest = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject me, GraphResponse response) {
                                // On a Graph error the failure is only logged and no server login
                                // is attempted.
                                if (response.getError() != null) {
                                    Log.e("error", response.getError().getErrorMessage());
                                } else {
                                    // optString returns an empty string for a missing field, so a
                                    // profile without email or birthday still reaches the server
                                    // login with empty values.
                                    String facebookId = me.optString("id");
                                    String email = me.optString("email");
                                    String name = me.optString("name");
                                    String birthDate = me.optString("birthday");
                                    String gender = me.optString("gender");
                                    // Gender codes sent to the server: "male" becomes 1 and
                                    // anything else, including "female" or a missing value,
                                    // becomes 2.
                                    int genderInt;
                                    if (gender.equals("male")) {
                                        genderInt = 1;
                                    } else {
                                        genderInt = 2;
                                    }
                                    // The birthday is reparsed from the slash pattern and
                                    // reformatted with the dash pattern; when parsing fails, for
                                    // example on an empty birthday, the ParseException is caught
                                    // and the raw string is sent unchanged.
                                    try {
                                        SimpleDateFormat facebookDateFormat = new SimpleDateFormat("mm/dd/yyyy");
                                        Date parsedBirthDate = facebookDateFormat.parse(birthDate);
                                        SimpleDateFormat serverDateFormat = new SimpleDateFormat("yyyy-mm-dd");
                                        birthDate = serverDateFormat.format(parsedBirthDate);
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }

                                    System.out.println(facebookId);
                                    System.out.println(email);
                                    System.out.println(name);
                                    System.out.println(birthDate);
                                    System.out.println(gender);

                                    // The last name is the text after the last space and the first
                                    // name is the full name with that text removed: "Ana Maria
                                    // Lopez" gives "Ana Maria" and "Lopez", while a one-word name
                                    // "Ana" has lastIndexOf -1, so lastName is "Ana" and firstName
                                    // is empty.
                                    String firstName = "";
                                    String lastName = "";
                                    try {
                                        lastName = name.substring(name.lastIndexOf(" ") + 1).trim();
                                        firstName = name.replace(lastName, "").trim();
                                    } catch (Exception e) {
                                        Log.e("Error", "Parse error");
                                    }
                                    // Shows the loading overlay and starts the server login; the
                                    // result arrives in loginWithFacebookReady or
                                    // loginWithFacebookFailed.
                                    loginWithFacebookPost(facebookId, email, firstName, lastName, birthDate, genderInt);
                                }
                            }
                        });
                        // Request Graph API
                        Bundle parameters = new Bundle();
                        // These field names match the keys read with optString in the completion
                        // callback above.
                        parameters.putString("fields", "id,name,email,gender, birthday");
                        graphRequest.setParameters(parameters);
                        graphRequest.executeAsync();

                        // The user id from the token is only printed; the server login uses the id
                        // returned by the Graph request.
                        String userID = loginResult.getAccessToken().getUserId();

                        System.out.println(userID);
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(FacebookException exception) {
                    }
                });

        googleLoginView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signInWithGoogle();
            }
        });

        facebookLoginView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The email and user_birthday permissions are requested here so the Graph request
                // can return those fields.
                LoginManager.getInstance().logInWithReadPermissions(MainActivity.this, Arrays.asList("public_profile", "email", "user_birthday"));
            }
        });

        // With a stored token and nonzero user id the app tries to log in automatically, keeping
        // the app overlay up until validateTokenReady or validateTokenFailed fades it; otherwise
        // the overlay fades out after a 750 ms delay.
        if (Utils.getToken(getContext()) != null && Utils.getUserId(getContext()) != 0) {
            validateTokenPost(getContext(), Utils.getToken(getContext()), Utils.getUserId(getContext()));
        } else {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    Utils.fadeAnimation(appOverlayRelLay, 1, 0, 250, View.GONE);
                }
            }, 750);
        }

        signUpButton.setTypeface(Utils.getCustomFontBold(getContext()));
        loginButton.setTypeface(Utils.getCustomFontBold(getContext()));

        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent signUpIntent = new Intent(MainActivity.this, SignUpActivity.class);
                startActivity(signUpIntent);
            }
        });

        //Do not allow whitespaces in EditText
        usernameOrEmailEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // Masks the password characters as they are typed.
        passwordEditText.setTransformationMethod(new PasswordTransformationMethod());

        // Returning an empty string drops the whole inserted range when any character in it is
        // whitespace, and returning null keeps the input as typed; pasting "john doe" therefore
        // inserts nothing, while typing "john" is accepted.
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; i++) {
                    if (Character.isWhitespace(source.charAt(i))) {
                        return "";
                    }
                }
                return null;
            }
        };
        // setFilters replaces the field's filter array, so any filters set earlier on this
        // EditText no longer apply.
        usernameOrEmailEditText.setFilters(new InputFilter[]{filter});

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String usernameOrEmail = usernameOrEmailEditText.getText().toString();
                String password = passwordEditText.getText().toString();

                // When either field is empty the click does nothing and shows no message.
                if (usernameOrEmail.length() != 0 && password.length() != 0) {
                    loginPost(getContext(), usernameOrEmail, password);
                }
            }
        });

        // Requests an ID token for the web client id plus the email address; onActivityResult
        // reads the id, email and names from the resulting account.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();

        // enableAutoManage ties the client's connection to this activity's lifecycle; the
        // connection-failure listener is empty, so a failed connection is not reported here.
        mGoogleApiClient = new GoogleApiClient.Builder(getApplicationContext())
                .enableAutoManage(this /* FragmentActivity */, new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                    }
                } /* OnConnectionFailedListener */)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

    }

    /**
     * Signing out first when connected clears the previously chosen account, so the account picker
     * is shown again instead of reusing the last Google account.
     */
    private void signInWithGoogle() {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            Auth.GoogleSignInApi.signOut(mGoogleApiClient);
        }

        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to the Facebook callback manager before the Google request code is
        // checked.
        callbackManager.onActivityResult(requestCode, resultCode, data);

        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            // An unsuccessful result is only logged; no overlay was shown for Google yet, so there
            // is nothing to hide.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result.isSuccess()) {
                GoogleSignInAccount account = result.getSignInAccount();
                loginWithGooglePost(getContext(), account.getId(), account.getEmail(), account.getGivenName(), account.getFamilyName());
            } else {
                Log.e("Google Sign In", "Failed");
            }
        }
    }

    /**
     * Shows the loading overlay before calling the presenter; loginWithGoogleReady and
     * loginWithGoogleFailed hide it again.
     */
    public void loginWithGooglePost(Context context, String googleId, String email, String firstName, String lastName) {
        toggleLoadingOverlay(true);
        mainActivityPresenter.loginWithGoogle(googleId, email, firstName, lastName);
    }

    /**
     * The null check covers callbacks that arrive after onDestroy has cleared the field, and any
     * exception from the animation is logged and swallowed so a callback cannot crash here.
     */
    public void toggleLoadingOverlay(boolean setVisible) {
        try {
            if (loadingOverlayView != null) {
                if (setVisible) {
                    Utils.fadeAnimation(loadingOverlayView, 0, 1, 250, View.VISIBLE);
                } else {
                    Utils.fadeAnimation(loadingOverlayView, 1, 0, 250, View.GONE);
                }
            }
        } catch (Exception ex) {
            Log.e("Toggle Loading Overlay", "Error: " + ex.getMessage());
        }
    }


    /**
     * Same pattern as the Google path: show the overlay, then let the presenter report back
     * through loginWithFacebookReady or loginWithFacebookFailed.
     */
    public void loginWithFacebookPost(String facebookId, String email, String firstName, String lastName, String birthDate, int gender) {
        toggleLoadingOverlay(true);
        mainActivityPresenter.loginWithFacebook(facebookId, email, firstName, lastName, birthDate, gender);
    }

    /**
     * Shared by the password, Facebook, Google and token-validation success paths. The order
     * matters: stored preferences are cleared before the stored token, id and username are read,
     * and only the validation path passes false for clearing and true for reuse, so those values
     * are still present when it copies them into the response.
     */
    private void finishLogin(LoginResponse loginResponse, boolean clearSharedPreferences, boolean refreshFirebaseToken, boolean fromTokenValidation) {
        // When the server has no Firebase token and refreshFirebaseToken is set, which only the
        // validation path does, the device's current token is pushed to the server; an empty or
        // literal "null" token is only logged.
        if (loginResponse.getFirebaseToken() == null) {
            Log.e("ERROR", "FIREBASE TOKEN IS NULL");
            if (refreshFirebaseToken) {
                updateFirebaseTokenOnServer(FirebaseInstanceId.getInstance().getToken());
            }
        } else if (loginResponse.getFirebaseToken().equals("") || loginResponse.getFirebaseToken().equals("null")) {
            Log.e("ERROR", "FIREBASE TOKEN IS EMPTY");
        }

        if (clearSharedPreferences) {
            Utils.clearSharedPreferences(getContext());
        }
        if (fromTokenValidation) {
            loginResponse.setToken(Utils.getToken(getContext()));
            loginResponse.setUserId(Utils.getUserId(getContext()));
            loginResponse.setUsername(Utils.getUsername(getContext()));
        }
        // Saves the session values first, then the profile data; saveUserAppData reads the first
        // entry of the users list, so a successful response must carry at least one user.
        Utils.saveTokenAndUserId(getActivity(), getContext(), loginResponse.getToken(), loginResponse.getUserId(), loginResponse.getUsername(), loginResponse.getFirebaseToken());
        saveUserAppData(getContext(), loginResponse);
    }

    @Override
    public void loginWithFacebookReady(LoginResponse loginResponse) {
        toggleLoadingOverlay(false);
        if (loginResponse.isStatus()) {
            finishLogin(loginResponse, true, false, false);
            startUserActivity(getActivity(), getContext());
        } else {
            LoginManager.getInstance().logOut();
            loginResponse.handleFailure(getActivity());
        }
    }

    @Override
    public void loginWithFacebookFailed() {
        // Logs out of Facebook and hides the overlay without showing a message.
        LoginManager.getInstance().logOut();
        toggleLoadingOverlay(false);
    }

    @Override
    public void loginWithGoogleReady(LoginResponse loginResponse) {
        toggleLoadingOverlay(false);
        if (loginResponse.isStatus()) {
            finishLogin(loginResponse, true, false, false);
            startUserActivity(getActivity(), getContext());
        } else {
            if (mGoogleApiClient != null) {
                Auth.GoogleSignInApi.signOut(mGoogleApiClient);
            }
            loginResponse.handleFailure(getActivity());
        }
    }

    @Override
    public void loginWithGoogleFailed() {
        toggleLoadingOverlay(false);
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            Auth.GoogleSignInApi.signOut(mGoogleApiClient);
        }
    }

    @Override
    public void validateTokenReady(LoginResponse loginResponse) {
        toggleLoadingOverlay(false);
        if (loginResponse.isStatus()) {
            finishLogin(loginResponse, false, true, true);
            startUserActivity(getActivity(), getContext());
        } else {
            Utils.fadeAnimation(appOverlayRelLay, 1, 0, 250, View.GONE);
            loginResponse.handleFailure(getActivity());
        }
    }

    @Override
    public void validateTokenFailed() {
        Utils.fadeAnimation(appOverlayRelLay, 1, 0, 250, View.GONE);
    }

    @Override
    public void sendPasswordToEmailReady(BaseResponse baseResponse) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        if (baseResponse.isStatus()) {
            if (sendPasswordToEmailDialog != null) {
                sendPasswordToEmailDialog.dismiss();
            }
            Toast.makeText(getContext(), getString(R.string.successful), Toast.LENGTH_LONG).show();
        } else {
            if (sendPasswordToEmailButton != null) {
                sendPasswordToEmailButton.setEnabled(true);
            }
            Utils.customDialog(getContext(), getString(R.string.sorry), baseResponse.getMessage());
        }
    }

    @Override
    public void sendPasswordToEmailFailed() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (sendPasswordToEmailButton != null) {
            sendPasswordToEmailButton.setEnabled(true);
        }
    }

    @Override
    public void updateFirebaseTokenOnServerReady(BaseResponse baseResponse, String firebaseToken) {
        if (baseResponse.isStatus()) {
            Utils.saveTokenAndUserId(getActivity(), getActivity().getApplicationContext(),
                    Utils.getToken(getContext()),
                    Utils.getUserId(getContext()),
                    Utils.getUsername(getContext()),
                    firebaseToken);
            Log.d("UPDATED FIREBASE TOKEN", "ON SERVER");
        }
    }

    @Override
    public void loginReady(LoginResponse loginResponse, String usernameOrEmail) {
        toggleLoadingOverlay(false);
        if (loginResponse.isStatus()) {
            if (loginResponse.getUserStatus() == 1) {
                finishLogin(loginResponse, true, false, false);
                startUserActivity(getActivity(), getContext());
            } else if (loginResponse.getUserStatus() == 0) {
                activationDialog(getActivity(), getContext(), usernameOrEmail, false);
            }
        } else {
            Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.log_in_failed), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void loginFailed() {
        toggleLoadingOverlay(false);
    }

    /**
     * Hides the keyboard and shows the overlay before the request; loginReady or loginFailed hide
     * the overlay again.
     */
    public void loginPost(Context context, final String usernameOrEmail, String password) {
        Utils.hideKeyboard(getActivity());
        toggleLoadingOverlay(true);

        mainActivityPresenter.login(usernameOrEmail, password);
    }

    /**
     * No loading overlay is shown here, because the app overlay still covers the screen during
     * validation.
     */
    public void validateTokenPost(final Context context, final String token, final int userId) {
        mainActivityPresenter.validateToken(token, userId);
    }

    /**
     * Writes the same "talkative" key that saveUserAppData sets from the login response.
     */
    public static void updateTalkativeStatus(Context context, boolean isEnabled) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("talkative", isEnabled);
        editor.apply();
    }

    /**
     * The username comes from the top level of the response and gender, preference and photo from
     * the first user entry, so an empty users list throws. Notification settings are written only
     * when present; note that the NotificationsNewMatch value is stored under the
     * "settingNotificationsNewRequest" key. apply commits the edits asynchronously.
     */
    public static void saveUserAppData(Context context, LoginResponse loginResponse) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();

        User userData = loginResponse.getUsersData().get(0);

        editor.putString("username", loginResponse.getUsername());
        // A talkative value of 1 maps to true and any other value to false.
        editor.putBoolean("talkative", (loginResponse.getTalkative() == 1) ? true : false);
        editor.putInt("gender", userData.getGender());
        editor.putInt("sexualPreference", userData.getSexualPreference());
        editor.putString("profilePhotoURL", userData.getProfilePhotoURL());

        UserSettings userSettings = loginResponse.getUserSettingsData();
        if (userSettings != null) {
            editor.putInt("settingNotificationsNewRequest", userSettings.getNotificationsNewMatch());
            editor.putInt("settingNotificationsNewMessage", userSettings.getNotificationsNewMessage());
            editor.putInt("settingNotificationsNewVisit", userSettings.getNotificationsNewVisit());
        }
        editor.apply();
    }

    @Deprecated
    public static void saveUserAppDataOld(JSONObject response, Context context, Activity activity) {
        String username = "";
        int gender = 0;
        int sexualPreference = 0;
        String profilePhotoURLString = "";
        int notificationsNewRequest = 1;
        int notificationsNewMessage = 1;
        int notificationsNewVisit = 1;
        boolean isTalkative = false;

        try {
            if (response.getInt("talkative") == 1) {
                isTalkative = true;
            } else {
                isTalkative = false;
            }

            try {
                username = response.optJSONArray("user_data").getJSONObject(0).optString("username");
                gender = response.optJSONArray("user_data").getJSONObject(0).optInt("gender");
                sexualPreference = response.optJSONArray("user_data").getJSONObject(0).optInt("sexual_preference");
                profilePhotoURLString = response.optJSONArray("user_data").getJSONObject(0).optString("profile_photo_url");
            } catch (Exception ex) {
                Log.e("Error", ex.getMessage());
            }

            try {
                JSONObject userSettingsJSONObject = response.optJSONObject("user_settings");

                if (userSettingsJSONObject != null) {
                    // The has() checks keep the default of 1 when a key is absent, since optInt
                    // would return 0 for a missing key.
                    if (userSettingsJSONObject.has("notifications_new_request")) {
                        notificationsNewRequest = userSettingsJSONObject.optInt("notifications_new_request");
                    }
                    if (userSettingsJSONObject.has("notifications_new_message")) {
                        notificationsNewMessage = userSettingsJSONObject.optInt("notifications_new_message");
                    }
                    if (userSettingsJSONObject.has("notifications_new_visit")) {
                        notificationsNewVisit = userSettingsJSONObject.optInt("notifications_new_visit");
                    }
                }
            } catch (Exception ex) {
                Log.e("Error", ex.getMessage());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString("userAppData", response.toString());
        editor.putString("username", username);
        editor.putBoolean("talkative", isTalkative);
        editor.putInt("gender", gender);
        editor.putInt("sexualPreference", sexualPreference);
        editor.putString("profilePhotoURL", profilePhotoURLString);
        editor.putInt("settingNotificationsNewRequest", notificationsNewRequest);
        editor.putInt("settingNotificationsNewMessage", notificationsNewMessage);
        editor.putInt("settingNotificationsNewVisit", notificationsNewVisit);
        editor.apply();
    }

    /**
     * Hides the keyboard for the reset dialog's focused view, shows a progress dialog, then starts
     * the request; the result arrives in sendPasswordToEmailReady or sendPasswordToEmailFailed.
     */
    public void sendPasswordToEmail(String email) {
        if (sendPasswordToEmailDialog != null) {
            Utils.hideKeyboard(getActivity(), sendPasswordToEmailDialog.getCurrentFocus());
        }
        progressDialog = Utils.showProgressDialog(getContext());

        mainActivityPresenter.sendPasswordToEmail(email);
    }

    /**
     * No overlay is shown for activation; the result arrives in activateUserReady.
     */
    public void activateUser(String usernameOrEmail, String activationCode) {
        if (activationDialog != null) {
            Utils.hideKeyboard(getActivity(), activationDialog.getCurrentFocus());
        }

        mainActivityPresenter.activateUser(usernameOrEmail, activationCode);
    }

    @Override
    public void activateUserReady(ActivateUserResponse activateUserResponse) {
        if (activateUserResponse.isStatus()) {
            if (activationDialog != null) {
                activationDialog.dismiss();
            }

            String token = activateUserResponse.getToken();
            int userId = activateUserResponse.getUserId();
            String username = activateUserResponse.getUsername();
            String firebaseToken = activateUserResponse.getFirebaseToken();
            if (firebaseToken == null) {
                Log.e("ERROR", "FIREBASE TOKEN IS NULL");
            } else if (firebaseToken.equals("") || firebaseToken.equals("null")) {
                Log.e("ERROR", "FIREBASE TOKEN IS EMPTY");
            }

            Utils.saveTokenAndUserId(getActivity(), getContext(), token, userId, username, firebaseToken);
            startUserActivity(getActivity(), getContext());
            Toast.makeText(getContext(), getString(R.string.account_activated_message), Toast.LENGTH_LONG).show();
        } else {
            Utils.customDialog(getContext(), getString(R.string.sorry), getActivity().getResources().getString(R.string.activation_code_invalid_message));
        }
    }

    /**
     * Static so SignUpActivity can use it too: fromSignUpActivity chooses which activity type the
     * caller is cast to, so it must match the real caller or the cast throws ClassCastException.
     * The dialog is stored in that activity's field so its activateUserReady can dismiss it;
     * touches outside do not close it.
     */
    public static void activationDialog(final Activity activity, final Context context, String usernameOrEmail, boolean fromSignUpActivity) {
        View view = LayoutInflater.from(context).inflate(R.layout.activation_layout, null);
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        if (fromSignUpActivity) {
            ((SignUpActivity) activity).activationDialog = dialog;
        } else {
            ((MainActivity) activity).activationDialog = dialog;
        }

        final EditText usernameOrEmailEditText = view.findViewById(R.id.usernameOrEmailEditText);
        final EditText activationCodeEditText = view.findViewById(R.id.activationCodeEditText);

        usernameOrEmailEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        usernameOrEmailEditText.setText(usernameOrEmail);

        Button activateButton = view.findViewById(R.id.activateButton);
        activateButton.setTypeface(Utils.getCustomFontBold(context));
        Button cancelButton = view.findViewById(R.id.cancelButton);

        final TextView sendActivationCodeAgainTextView = view.findViewById(R.id.sendActivationCodeAgainTextView);

        // Copies the window's current attributes so only the width and height change, making the
        // dialog full width and as tall as its content.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        activateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String usernameOrEmail = usernameOrEmailEditText.getText().toString();
                String activationCode = activationCodeEditText.getText().toString();

                // Both fields must be non-empty before the owning activity sends the activation;
                // otherwise a fill-fields message is shown.
                if (usernameOrEmail.length() != 0 && activationCode.length() != 0) {
                    if (fromSignUpActivity) {
                        ((SignUpActivity) activity).activateUser(usernameOrEmail, activationCode);
                    } else {
                        ((MainActivity) activity).activateUser(usernameOrEmail, activationCode);
                    }
                } else {
                    Utils.customDialog(context, context.getResources().getString(R.string.sorry), context.getResources().getString(R.string.fill_fields));
                }
            }
        });

        sendActivationCodeAgainTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The resend link is disabled once a request is made; sendActivationMail
                // re-enables it after one minute on success, or immediately on failure.
                String username_or_email = usernameOrEmailEditText.getText().toString();
                if (username_or_email.length() > 0) {
                    sendActivationMail(context, username_or_email, sendActivationCodeAgainTextView);
                    sendActivationCodeAgainTextView.setEnabled(false);
                } else {
                    Utils.customDialog(context, context.getResources().getString(R.string.sorry), context.getResources().getString(R.string.fill_username_or_email));
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Each call builds a new dialog and overwrites the shared dialog and button fields, so the
     * reset callbacks always act on the most recently opened dialog.
     */
    public void forgotPasswordDialog(final Activity activity, final Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.forgot_password_layout, null);
        sendPasswordToEmailDialog = new Dialog(context);
        sendPasswordToEmailDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        sendPasswordToEmailDialog.setContentView(view);
        sendPasswordToEmailDialog.setCanceledOnTouchOutside(false);
        sendPasswordToEmailDialog.show();

        final EditText emailEditText = view.findViewById(R.id.emailEditText);
        emailEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        sendPasswordToEmailButton = view.findViewById(R.id.sendButton);
        sendPasswordToEmailButton.setTypeface(Utils.getCustomFontBold(context));
        Button cancelButton = view.findViewById(R.id.cancelButton);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = sendPasswordToEmailDialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        sendPasswordToEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = emailEditText.getText().toString();

                // An empty field shows a fill-fields message, an address rejected by
                // Utils.isEmailValid shows an invalid-email message, and a valid one disables the
                // send button until a callback re-enables it on failure.
                if (emailEditText.getText().length() == 0) {
                    //Fill the edit text
                    Utils.customDialog(context, context.getResources().getString(R.string.sorry), context.getResources().getString(R.string.fill_fields));
                } else {
                    if (Utils.isEmailValid(email)) {
                        sendPasswordToEmailButton.setEnabled(false);
                        sendPasswordToEmail(email);
                    } else {
                        //Email is not valid
                        Utils.customDialog(context, context.getResources().getString(R.string.sorry), context.getResources().getString(R.string.email_is_not_valid));
                    }
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendPasswordToEmailDialog.dismiss();
            }
        });
    }

    /**
     * NEW_TASK with CLEAR_TASK makes HomeActivity the root of a new task, so back does not return
     * to the login screen; NEW_TASK also allows a plain context to start the activity. The screen
     * switch uses the fade animations.
     */
    public static void startUserActivity(Activity activity, Context context) {
        Intent userActivityIntent = new Intent(context, HomeActivity.class);
        userActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(userActivityIntent);
        activity.overridePendingTransition(0, 0);
        activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Posts the username or email to the activation-mail endpoint. The toast depends on the
     * response's "status", and a missing key is only printed; after any success response, even
     * with status false, the sender view is re-enabled after 60000 ms, while both failure
     * overloads re-enable it immediately.
     */
    public static void sendActivationMail(final Context context, String username_or_email, final TextView senderButtonTV) {
        RequestParams params = new RequestParams();
        params.put("username_or_email", username_or_email);

        RestService.post("user/sendactivationmail", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response.getBoolean("status")) {
                        Toast.makeText(context, context.getResources().getString(R.string.activation_mail_sent), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, context.getResources().getString(R.string.an_error_has_occured), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        senderButtonTV.setEnabled(true);
                    }
                }, 60000);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject e) {
                if (e != null) {
                    Log.e("ERROR", e.toString());
                }
                senderButtonTV.setEnabled(true);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String s, Throwable t) {
                if (s != null) {
                    Log.e("ERROR", s);
                }
                senderButtonTV.setEnabled(true);
            }
        });
    }

    /**
     * Sends the stored session token and user id with the new Firebase token;
     * updateFirebaseTokenOnServerReady stores the token locally when the server accepts it.
     */
    private void updateFirebaseTokenOnServer(String firebaseToken) {
        mainActivityPresenter.updateFirebaseToken(Utils.getToken(getContext()), Utils.getUserId(getContext()), firebaseToken);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Intent mainIntent = new Intent(getContext(), MainActivity.class);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        getContext().startActivity(mainIntent);
    }

    @Override
    public void onBackPressed() {
        if (loadingOverlayView != null) {
            if (loadingOverlayView.getVisibility() != View.GONE) {
                Utils.fadeAnimation(loadingOverlayView, 1, 0, 250, View.GONE);
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        loadingOverlayView = null;
        progressDialog = null;
        System.gc();
    }

    /**
     * Both helpers return this activity, which the code passes to methods that need either an
     * Activity or a Context.
     */
    private Activity getActivity() {
        return this;
    }

    private Context getContext() {
        return this;
    }
}
