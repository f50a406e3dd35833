/*
 * Runs the login, sign-up and Home screens under Robolectric by typing into fields and clicking
 * views, while TestSupport creates accounts, posts straight to the server and reads the mail it
 * recorded, so each test checks both what the screen shows and what the server then holds. Replies
 * arrive asynchronously, so each step that depends on one waits on a condition with waitFor
 * instead of asserting at once. The helpers at the end fill and submit the forms, check the saved
 * session against user/validatetoken, and drain the started-activity queue until the expected
 * screen appears.
 */
package com.talnofen.vanilla;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.talnofen.vanilla.activities.HomeActivity;
import com.talnofen.vanilla.activities.MainActivity;
import com.talnofen.vanilla.activities.SignUpActivity;
import com.talnofen.vanilla.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.talnofen.vanilla.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account jobs from the login screen (sign up, activation, log in, forgotten password, Facebook, Google) and log out. */
public class AccountTest extends HostTest {

    // ------------------------------------------------------------------ jobs

    @Test
    public void signUpOpensActivationWithTheEmailAndTheMailedCodeOpensHome() {
        // The name doubles as the mail's local part, so the email typed here is what the
        // activation dialog must show.
        String name = TestSupport.uniqueName("acct"), email = name + "@mail.example";
        SignUpActivity signUp = openSignUp();
        submitSignUp(signUp, name, email, "secret12");
        waitFor("the activation dialog", () -> signUp.activationDialog != null);
        assertEquals(context.getString(R.string.registered_successfully), ShadowToast.getTextOfLatestToast());
        // After sign-up the dialog's name-or-email field is filled with the email, not the name.
        assertEquals(email, text(signUp.activationDialog, R.id.usernameOrEmailEditText));

        // The code comes from the last mail the server recorded for this address.
        activate(signUp.activationDialog, TestSupport.lastMail(email).get("code").getAsString());
        nextStarted(HomeActivity.class);
        assertSessionValid();
        assertEquals(name, Utils.getUsername(context));
    }

    @Test
    public void activationRefusesAWrongCodeResendsAndTheNewCodeOpensHome() { // from a log-in (user_status 0)
        String name = TestSupport.uniqueName("acct"), email = name + "@mail.example";
        // Creates the account straight on the server without activating it, so logging in leads to
        // the activation dialog instead of Home.
        TestSupport.post("user/signup", "username", name, "email", email, "password", "secret12", "device_id", "t");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        logIn(main, name, "secret12");
        waitFor("the activation dialog", () -> main.activationDialog != null);
        Dialog dialog = main.activationDialog;
        // Coming from log-in, the field holds the name that was typed there.
        assertEquals(name, text(dialog, R.id.usernameOrEmailEditText));

        activate(dialog, "wrong");
        waitFor("the refusal", () -> messageOfLatestAlert().equals(context.getString(R.string.activation_code_invalid_message)));
        // A refused code saves no session.
        assertNull(Utils.getToken(context));

        dialog.findViewById(R.id.sendActivationCodeAgainTextView).performClick();
        waitFor("the resend", () -> context.getString(R.string.activation_mail_sent).equals(ShadowToast.getTextOfLatestToast()));
        // Read after the resend, so the code used below is the one from the resent mail.
        JsonObject mail = TestSupport.lastMail(email);
        assertEquals("activation", mail.get("kind").getAsString());

        activate(dialog, mail.get("code").getAsString());
        nextStarted(HomeActivity.class);
        assertFalse(dialog.isShowing());
        assertSessionValid();
    }

    @Test
    public void logInByNameAndByEmailOpensHomeAndAWrongPasswordFails() {
        // The gender 2 given here is what Utils.getGender must read back after log-in.
        TestSupport.Account account = TestSupport.newUser("acct", 2, 41.0, 29.0);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);

        logIn(main, account.username, "not-the-password");
        waitFor("the failure toast", () -> context.getString(R.string.log_in_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(Utils.getToken(context));

        logIn(main, account.username, account.password);
        nextStarted(HomeActivity.class);
        // Kept to tell the next session apart from this one.
        String byName = assertSessionValid();
        assertEquals(account.id, Utils.getUserId(context));
        assertEquals(2, Utils.getGender(context));

        logIn(main, account.email, account.password);
        // Home has already been reached once, so waiting for a changed token ensures the checks
        // below see the email log-in's session, not the name log-in's.
        waitFor("a new session", () -> !byName.equals(Utils.getToken(context)));
        nextStarted(HomeActivity.class);
        assertSessionValid();
        assertEquals(account.id, Utils.getUserId(context));
    }

    @Test
    public void forgotPasswordMailsAKnownAddressAndShowsTheServersRefusalOfAnUnknownOne() {
        TestSupport.Account account = TestSupport.newAccount("acct");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.forgotPasswordButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();

        ((EditText) dialog.findViewById(R.id.emailEditText)).setText("nobody-" + account.email);
        dialog.findViewById(R.id.sendButton).performClick();
        waitFor("the server's refusal", () -> messageOfLatestAlert().equals("no account with this e-mail address"));
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.emailEditText)).setText(account.email);
        dialog.findViewById(R.id.sendButton).performClick();
        waitFor("the dialog to close", () -> !dialog.isShowing());
        assertEquals(context.getString(R.string.successful), ShadowToast.getTextOfLatestToast());
        JsonObject mail = TestSupport.lastMail(account.email);
        assertEquals("password_reset", mail.get("kind").getAsString());
        // Logging in with the password from the reset mail proves the reset took effect on the
        // server.
        assertTrue(TestSupport.post("user/login", "username_or_email", account.email,
                "password", mail.get("password").getAsString()).get("status").getAsBoolean());
    }

    @Test
    public void facebookButtonStartsTheSdkAndItsHandOverCreatesTheUserAndOpensHome() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.facebookLoginView).performClick();
        // The SDK's activity never runs; the test only checks what was started, then calls
        // loginWithFacebookPost itself with the details the SDK would hand over.
        Intent sdk = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("com.facebook.FacebookActivity", sdk.getComponent().getClassName());

        String email = TestSupport.uniqueName("fb") + "@mail.example";
        main.loginWithFacebookPost("fb-" + email, email, "Ada", "Byron", "1990-01-02", 2);
        nextStarted(HomeActivity.class);
        assertSessionValid();
        // The gender argument 2 is what ends up saved.
        assertEquals(2, Utils.getGender(context));
    }

    @Test
    public void googleButtonStartsSignInAndItsHandOverFindsTheAccountAndOpensHome() {
        TestSupport.Account account = TestSupport.newAccount("acct");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.googleLoginView).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult sdk = shadowOf(main).getNextStartedActivityForResult();
        // MainActivity must start sign-in with request code 100.
        assertEquals(100, sdk.requestCode);
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", sdk.intent.getComponent().getClassName());

        main.loginWithGooglePost(main, "g-" + account.username, account.email, "Ada", "Byron");
        nextStarted(HomeActivity.class);
        assertSessionValid();
        // Matched by email to the existing account, so the saved id is that account's rather than
        // a new user's.
        assertEquals(account.id, Utils.getUserId(context));
    }

    @Test
    public void logOutFromTheMyProfileTabEndsTheSession() {
        TestSupport.Account account = TestSupport.newUser("acct", 1, 41.0, 29.0);
        HomeActivity home = start(TestSupport.home(context, account, false));
        // assertLoggedOut then checks both the app's saved session and the server's.
        home.findViewById(R.id.logOutRelLay).performClick();
        assertLoggedOut(account);
    }

    // ------------------------------------------------------------------ rules

    /** What the screens refuse before asking the server: each shows its own message at once. */
    @Test
    public void screenChecksRefuseBadInput() {
        SignUpActivity signUp = openSignUp();
        // Each row is name, email, password and the expected message: a four-letter name, an empty
        // password, an address without a dot after the @, and an empty name.
        String[][] cases = {
                {"abcd", "abcd@mail.example", "secret12", context.getString(R.string.username_less_than_five)},
                {"abcdef", "abcdef@mail.example", "", context.getString(R.string.fill_fields)},
                {"abcdef", "abcdef@mail", "secret12", context.getString(R.string.email_is_not_valid)},
                {"", "abcdef@mail.example", "secret12", context.getString(R.string.fill_fields)},
        };
        for (String[] c : cases) {
            // Cleared per row so an alert left by the previous row can't satisfy this one; with
            // none shown, messageOfLatestAlert gives an empty string.
            ShadowAlertDialog.reset();
            submitSignUp(signUp, c[0], c[1], c[2]);
            // Asserted without waiting, since these checks must show before any request; the
            // enabled button shows the form was not locked.
            assertEquals(c[0] + "/" + c[1] + "/" + c[2], c[3], messageOfLatestAlert());
            assertTrue(signUp.findViewById(R.id.signUpButton).isEnabled());
        }
        // Gives any late reply time to open the activation dialog, so the null check confirms no
        // row got as far as activation.
        TestSupport.settle(300);
        assertNull(signUp.activationDialog);

        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.forgotPasswordButton).performClick();
        Dialog forgot = ShadowDialog.getLatestDialog();
        // An empty field, then an address with no @.
        for (String[] c : new String[][]{{"", context.getString(R.string.fill_fields)},
                {"someone.mail.example", context.getString(R.string.email_is_not_valid)}}) {
            ShadowAlertDialog.reset();
            ((EditText) forgot.findViewById(R.id.emailEditText)).setText(c[0]);
            forgot.findViewById(R.id.sendButton).performClick();
            assertEquals("'" + c[0] + "'", c[1], messageOfLatestAlert());
            assertTrue(forgot.findViewById(R.id.sendButton).isEnabled());
        }
    }

    /** Replies the screens branch on: a taken name on sign-up (the server's message), and 500 from any call on Home. */
    @Test
    public void serverRepliesTheScreensBranchOn() {
        TestSupport.Account taken = TestSupport.newAccount("acct");
        SignUpActivity signUp = openSignUp();
        // A fresh email so only the taken name clashes.
        submitSignUp(signUp, taken.username, "other-" + taken.email, "secret12");
        waitFor("the refusal", () -> messageOfLatestAlert().equals("username is already taken"));
        assertNull(signUp.activationDialog);

        // A session ended elsewhere: Home's first calls answer 500, which logs out.
        TestSupport.Account account = TestSupport.newUser("acct", 1, 41.0, 29.0);
        // The app is given the account's session, which the next call then ends on the server.
        TestSupport.signIn(context, account);
        TestSupport.call(account, "user/logout");
        Robolectric.buildActivity(HomeActivity.class).setup();
        nextStarted(MainActivity.class);
        assertNull(Utils.getToken(context));
        // Logging out also resets the saved gender to 0.
        assertEquals(0, Utils.getGender(context));
    }

    // ------------------------------------------------------------------ helpers

    private SignUpActivity openSignUp() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.signUpButton).performClick();
        // Builds SignUpActivity from the intent MainActivity started, so it opens with whatever
        // extras that intent carries.
        return Robolectric.buildActivity(SignUpActivity.class, nextStarted(SignUpActivity.class)).setup().get();
    }

    private static void submitSignUp(SignUpActivity signUp, String name, String email, String password) {
        ((EditText) signUp.findViewById(R.id.usernameEditText)).setText(name);
        ((EditText) signUp.findViewById(R.id.emailEditText)).setText(email);
        ((EditText) signUp.findViewById(R.id.passwordEditText)).setText(password);
        signUp.findViewById(R.id.signUpButton).performClick();
    }

    private static void logIn(MainActivity main, String nameOrEmail, String password) {
        ((EditText) main.findViewById(R.id.usernameOrEmailEditText)).setText(nameOrEmail);
        ((EditText) main.findViewById(R.id.passwordEditText)).setText(password);
        main.findViewById(R.id.loginButton).performClick();
    }

    private static void activate(Dialog dialog, String code) {
        ((EditText) dialog.findViewById(R.id.activationCodeEditText)).setText(code);
        dialog.findViewById(R.id.activateButton).performClick();
    }

    /** The session the app saved, which the server must still know. Returns its token. */
    private String assertSessionValid() {
        String token = Utils.getToken(context);
        // The user id is turned into a string, like every other value passed here.
        JsonObject reply = TestSupport.post("user/validatetoken", "token", token, "user_id", "" + Utils.getUserId(context));
        // The whole reply is the failure message, so a refusal shows the server's reason.
        assertTrue(reply.toString(), reply.get("status").getAsBoolean());
        return token;
    }

    private void assertLoggedOut(TestSupport.Account account) {
        nextStarted(MainActivity.class);
        assertNull(Utils.getToken(context));
        assertEquals(0, Utils.getUserId(context));
        // The server must now answer 500 when this account's session is validated.
        assertEquals(500, TestSupport.call(account, "user/validatetoken").get("status_code").getAsInt());
    }

    private static String text(Dialog dialog, int id) {
        return ((EditText) dialog.findViewById(id)).getText().toString();
    }

    private static String messageOfLatestAlert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Gives an empty string when there is no alert or it has no message, so waitFor conditions
        // can call equals directly and keep polling.
        return dialog == null || shadowOf(dialog).getMessage() == null ? "" : shadowOf(dialog).getMessage().toString();
    }

    /** Waits until an activity of that class has been started, passing over others. */
    private static Intent nextStarted(Class<?> cls) {
        // A one-element array, because the lambda may only capture effectively final locals but
        // must hand out the match.
        Intent[] found = new Intent[1];
        waitFor(cls.getSimpleName() + " to start", () -> {
            // Each call takes one intent off the application's started-activity queue; intents for
            // other classes are consumed and dropped, so a later call can't find them.
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                // Implicit intents have no component and are passed over.
                if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }
}
